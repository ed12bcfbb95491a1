package com.ralsatra.mongo;

import java.io.Serializable;

/**
 * One item of a MongoParam: k is the field name, v the value (the aggregate function in select,
 * asc/desc in sortBy), o the operator (or the date granularity in groupBy), t the value's type.
 */
public class KVO implements Serializable {
    /**
     * Kept at 1 so instances serialized earlier still deserialize; change it only together with an
     * incompatible change to the fields.
     */
    private static final long serialVersionUID = 1L;
    private String k;
    private String v;
    private String o;
    private String t;

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getO() {
        return o;
    }

    public void setO(String o) {
        this.o = o;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

}
