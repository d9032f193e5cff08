/*
 * Holds one order record as eight plain String fields, each with a getter and setter, plus a
 * toString that prints every field by name. Nothing is validated or converted: the completion
 * time, total and status stay as text, so any parsing or formatting happens in the code that fills
 * or reads an Indent.
 */
package com.ixnelio.user.entity;

/**
 * 类描述：订单类
 */

public class Indent {
    private String o_code; //订单号
    private String o_work;
    private String o_cp_time;   //订单完成时间
    /**
     * Kept as text, so a sum or comparison needs parsing first; a null or non-numeric value is
     * stored exactly as given.
     */
    private String o_total; //订单总价
    private String o_w_phone;   //工人电话
    /**
     * Any string is accepted; the set of status values is not enforced here.
     */
    private String o_status;    //订单状态
    private String o_pleased;
    private String o_assess;

    public String getO_code() {
        return o_code;
    }

    public void setO_code(String o_code) {
        this.o_code = o_code;
    }


    public String getO_work() {
        return o_work;
    }

    public void setO_work(String o_work) {
        this.o_work = o_work;
    }

    public String getO_cp_time() {
        return o_cp_time;
    }

    public void setO_cp_time(String o_cp_time) {
        this.o_cp_time = o_cp_time;
    }

    public String getO_total() {
        return o_total;
    }

    public void setO_total(String o_total) {
        this.o_total = o_total;
    }

    public String getO_w_phone() {
        return o_w_phone;
    }

    public void setO_w_phone(String o_w_phone) {
        this.o_w_phone = o_w_phone;
    }

    public String getO_status() {
        return o_status;
    }

    public void setO_status(String o_status) {
        this.o_status = o_status;
    }

    public String getO_pleased() {
        return o_pleased;
    }

    public void setO_pleased(String o_pleased) {
        this.o_pleased = o_pleased;
    }

    public String getO_assess() {
        return o_assess;
    }

    public void setO_assess(String o_assess) {
        this.o_assess = o_assess;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes, e.g. o_code='null', so an unset
        // field is not told apart from the literal text null.
        return "Indent{" +
                "o_code='" + o_code + '\'' +
                ", o_work='" + o_work + '\'' +
                ", o_cp_time='" + o_cp_time + '\'' +
                ", o_total='" + o_total + '\'' +
                ", o_w_phone='" + o_w_phone + '\'' +
                ", o_status='" + o_status + '\'' +
                ", o_pleased='" + o_pleased + '\'' +
                ", o_assess='" + o_assess + '\'' +
                '}';
    }
}
