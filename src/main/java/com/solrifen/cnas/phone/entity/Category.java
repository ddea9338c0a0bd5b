/*
 * Plain holder for a category's id and name, with a one-line text form from toPrint.
 */
package com.solrifen.cnas.phone.entity;

public class Category {
    public long id;
    public String name;

    public String toPrint(){
        return "id= " + id + ", name= " + name + "; ";
    }
}
