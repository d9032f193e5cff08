/*
 * Plain holder for one estimate line: item name, unit price, unit, quantity and a selected flag.
 * Price and quantity are kept as strings, so callers must parse them before doing any arithmetic.
 */
package com.ixnelio.user.entity;

/**
 * 类描述：估算项目类
 */

public class Gs {
    private String item;    //项目
    private String price;   //单价
    private String unit;    //单位
    private String num;     //数量
    private boolean ischeck;    //是否选中

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    /**
     * Returns the selected flag, which is false on a new object until setIscheck changes it.
     */
    public boolean ischeck() {
        return ischeck;
    }

    public void setIscheck(boolean ischeck) {
        this.ischeck = ischeck;
    }
}
