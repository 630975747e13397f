/*
 * Stores the user password, the admin password, the admin flag and the permission flags as plain
 * fields, all starting empty or zero. Every setter is synchronized; the getters are not.
 */
package zaltaro;

/**
 * Passwords, admin flag and permission flags of the current user, held by Permission.
 */
class UserPermission
{
    private String userPassword = "";
    private String adminPassword = "";
    /**
     * The admin flag is an int that stays 0 until setIsAdmin is called.
     */
    private int isAdmin = 0;
    private int permissionFlags = 0;

    public synchronized void setUserPassword(String content)
    {
        userPassword = content;
    }

    public synchronized void setAdminPassword(String content)
    {
        adminPassword = content;
    }

    public synchronized void setIsAdmin(int content)
    {
        isAdmin = content;
    }

    public synchronized void setPermissionFlags(int content)
    {
        permissionFlags = content;
    }

    public String getUserPassword()
    {
        return userPassword;
    }

    public String getAdminPassword()
    {
        return adminPassword;
    }

    public int getIsAdmin()
    {
        return isAdmin;
    }

    public int getPermissionFlags()
    {
        return permissionFlags;
    }
}
