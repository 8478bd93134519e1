/*
 * Serializable holder for a game role's server name, role name and level, all kept as strings.
 * Being Serializable lets it ride as an Intent extra, as the wallet payment flow does.
 */
package com.torrora.android.sdk.bean;

import java.io.Serializable;

public class QGRoleInfo implements Serializable {

    private String serverName;
    private String roleName;
    private String roleLevel;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }
}
