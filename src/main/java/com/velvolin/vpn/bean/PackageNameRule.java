/*
 * Holds one list of package-name strings behind a getter and setter; it starts null.
 */
package com.velvolin.vpn.bean;

import java.util.List;

public class PackageNameRule {

    private List<String> pacakgename;
    public List<String> getPacakgename() {
        return pacakgename;
    }

    public void setPacakgename(List<String> pacakgename) {
        this.pacakgename = pacakgename;
    }

}
