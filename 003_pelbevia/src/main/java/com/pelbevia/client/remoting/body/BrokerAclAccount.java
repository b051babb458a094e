/*
 * Carries one account's user name and password, its group and namespace permission lists, and two
 * default permission codes, and turns those codes into labels. Both label getters pass their code
 * through one private switch, so the two defaults share one mapping. An object is filled either by
 * the full constructor or by the no-argument constructor and the setters, and neither path checks
 * that the codes lie in range.
 */
package com.pelbevia.client.remoting.body;

import java.util.ArrayList;
import java.util.List;

public class BrokerAclAccount {

    private String userName;
    private String password;
    /**
     * Starts as an empty ArrayList, so the no-argument constructor yields empty lists rather than
     * null. The full constructor and the setters replace each list with the one passed, null
     * included.
     */
    private List<Perms> groupPerms = new ArrayList<>();
    private List<NamespacePerms> namespacePerms = new ArrayList<>();
    //0:any 1:deny 2:pub 3:sub
    private int defaultGroupPerm = 0;
    private int defaultNamespacePerm = 0;

    public BrokerAclAccount() {
    }

    /**
     * Keeps the caller's list references rather than copies, so later changes to those lists show
     * through the getters.
     */
    public BrokerAclAccount(String userName, String password, List<Perms> groupPerms,
                            List<NamespacePerms> namespacePerms, int defaultGroupPerm, int defaultNamespacePerm) {
        this.userName = userName;
        this.password = password;
        this.groupPerms = groupPerms;
        this.namespacePerms = namespacePerms;
        this.defaultGroupPerm = defaultGroupPerm;
        this.defaultNamespacePerm = defaultNamespacePerm;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGroupPerms(List<Perms> groupPerms) {
        this.groupPerms = groupPerms;
    }

    public void setNamespacePerms(List<NamespacePerms> namespacePerms) {
        this.namespacePerms = namespacePerms;
    }

    public void setDefaultGroupPerm(int defaultGroupPerm) {
        this.defaultGroupPerm = defaultGroupPerm;
    }

    public void setDefaultNamespacePerm(int defaultNamespacePerm) {
        this.defaultNamespacePerm = defaultNamespacePerm;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public List<Perms> getGroupPerms() {
        return groupPerms;
    }

    public List<NamespacePerms> getNamespacePerms() {
        return namespacePerms;
    }

    public int getDefaultGroupPerm() {
        return defaultGroupPerm;
    }

    public String getDefaultGroupPermString(){
        return getString(defaultGroupPerm);
    }

    public int getDefaultNamespacePerm() {
        return defaultNamespacePerm;
    }

    public String getDefaultNamespacePermString(){
        return getString(defaultNamespacePerm);
    }

    /**
     * Any value outside 0 to 3, such as 7 or -1, falls to the default branch and yields "UNKNOWN"
     * rather than throwing.
     */
    private String getString(int perm){
        switch (perm){
            case 0:
                return "ANY";
            case 1:
                return "DENY";
            case 2:
                return "PUB";
            case 3:
                return "SUB";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Prints the raw codes rather than the getString labels, so a default of 2 appears as 2.
     */
    @Override
    public String toString() {
        return "BrokerAclAccount{" +
                "userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", groupPerms=" + groupPerms +
                ", namespacePerms=" + namespacePerms +
                ", defaultGroupPerm=" + defaultGroupPerm +
                ", defaultNamespacePerm=" + defaultNamespacePerm +
                '}';
    }
}
