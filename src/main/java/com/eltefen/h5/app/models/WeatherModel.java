/*
 * Mirrors an address lookup reply. It holds a status string and a result, which carries a
 * formatted address, a business area, a numeric city code and an address component. That component
 * is broken down into province, city, district, street and door number. Each part overrides
 * toString, so logging the top object prints the whole nested tree.
 */
package com.eltefen.h5.app.models;

public class WeatherModel {
    public String status;//转换状态
    public Result result;

    /**
     * Result and AddressComponent are inner, not static, classes, so each of their instances is
     * bound to an enclosing WeatherModel instance.
     */
    public class Result{
        public AddressComponent addressComponent;
        public String business;//所属商圈
        /**
         * The only numeric value in the reply; toString still wraps it in quotes like the string
         * fields.
         */
        public int cityCode;//城市编码
        public String formatted_address;//结构化地址信息

        @Override
        public String toString() {
            return "Result{" +
                    "formatted_address='" + formatted_address + '\'' +
                    ", business='" + business + '\'' +
                    ", cityCode='" + cityCode + '\'' +
                    ", addressComponent=" + addressComponent +
                    '}';
        }
    }

    public class AddressComponent{
        public String city;
        public String direction;//方位
        /**
         * Kept as a string, so any arithmetic on the distance needs an explicit parse.
         */
        public String distance;
        public String district;//区
        public String province;//省
        public String street;//道路
        public String street_number;//门牌号

        @Override
        public String toString() {
            return "AddressComponent{" +
                    "city='" + city + '\'' +
                    ", direction='" + direction + '\'' +
                    ", distance='" + distance + '\'' +
                    ", district='" + district + '\'' +
                    ", province='" + province + '\'' +
                    ", street='" + street + '\'' +
                    ", street_number='" + street_number + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "WeatherModel{" +
                "status='" + status + '\'' +
                ", result=" + result +
                '}';
    }
}
