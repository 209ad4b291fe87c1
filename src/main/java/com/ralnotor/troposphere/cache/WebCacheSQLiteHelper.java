package com.ralnotor.troposphere.cache;

/**
 * WebCacheSQLiteHelper
 *
 * Runs WebCacheData's operations on the caller's thread, so a GET has set its value when make
 * returns and writes join a transaction WebCacheData has open.
 */
public class WebCacheSQLiteHelper {

    public enum OperationType {
        PUT_DATA, GET_DATA, DELETE_DATA
    }

    /** DBParamHolder param: {WebCacheData, url[, data]}; value: the GET result */
    public static class DBParamHolder {
        public Object[] param;
        public Object value;
    }

    public static class DBThread {

        public static void make(OperationType type, Object[] param) {
            DBParamHolder holder = new DBParamHolder();
            holder.param = param;
            make(type, holder);
        }

        public static void make(OperationType type, DBParamHolder holder) {
            WebCacheData webCacheData = (WebCacheData) holder.param[0];
            String url = (String) holder.param[1];
            switch (type) {
            case PUT_DATA:
                webCacheData.insert(url, (byte[]) holder.param[2]);
                break;
            case GET_DATA:
                holder.value = webCacheData.select(url);
                break;
            case DELETE_DATA:
                webCacheData.deleteItem(url);
                break;
            }
        }
    }
}
