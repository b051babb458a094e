package com.pelbevia.client.remoting.body;

/**
 * Permission of an account on one named group or topic; the code follows BrokerAclAccount
 * (0:any 1:deny 2:pub 3:sub).
 */
public class Perms {
    private String name;
    /**
     * Defaults to 0, the any code, whereas NamespacePerms starts its default at -1.
     */
    private int perm;

    public Perms() {
    }

    /**
     * There is no range check, so values outside 0 to 3 are stored as given.
     */
    public Perms(String name, int perm) {
        this.name = name;
        this.perm = perm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPerm() {
        return perm;
    }

    public void setPerm(int perm) {
        this.perm = perm;
    }

    @Override
    public String toString() {
        return "Perms{" +
                "name='" + name + '\'' +
                ", perm=" + perm +
                '}';
    }
}
