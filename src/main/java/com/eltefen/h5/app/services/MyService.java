/*
 * Empty class with no fields or methods; it declares nothing to call.
 */
package com.eltefen.h5.app.services;

public class MyService{
}
