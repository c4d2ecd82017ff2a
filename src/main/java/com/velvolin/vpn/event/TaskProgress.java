/*
 * Mutable progress record keyed by an id fixed at construction. Name and count are set afterwards
 * and start as null and zero.
 */
package com.velvolin.vpn.event;

public class TaskProgress {

    private int id;
    private String name;
    private int count;

    public TaskProgress(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
