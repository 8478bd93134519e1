/*
 * Holds six strings describing a player for customer service. They are set once in the constructor
 * and exposed only through getters, so an instance does not change after it is built.
 */
package com.qk.plugin.customservice;

public class CustomServiceBean {
    private String productCode;
    private String uid;
    private String username;
    private String roleBalance;
    private String roleId;
    private String roleName;

    /**
     * All six parameters are strings, so their order matters: product code, uid, username, role
     * balance, role id, role name.
     */
    public CustomServiceBean(String productCode, String uid, String username, String roleBalance,
            String roleId, String roleName) {
        this.productCode = productCode;
        this.uid = uid;
        this.username = username;
        this.roleBalance = roleBalance;
        this.roleId = roleId;
        this.roleName = roleName;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getRoleBalance() {
        return roleBalance;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }
}
