package zaltaro;

/**
 * Holds one user's passwords, admin flag and permission bits.
 */
public class Permission {
   /**
    * Each permission is one bit, so flags combine with | and are tested with &. For example, 0x001
    * | 0x100 = 0x101 allows both travel and forums.
    */
   public final static int PERMISSION_TRAVEL     = 0x01;
   public final static int PERMISSION_FLY        = 0x002;
   public final static int PERMISSION_DRIVE      = 0x004;
   public final static int PERMISSION_WALK       = 0x008;
   public final static int PERMISSION_SCRIPTS    = 0x010;
   public final static int PERMISSION_SCENARII   = 0x020;
   public final static int PERMISSION_CONTEXTS   = 0x040;
   public final static int PERMISSION_ANNOTATE   = 0x080;
   public final static int PERMISSION_FORUMS     = 0x100;
   public final static int PERMISSION_SETTINGS   = 0x200;
   public final static int PERMISSION_VISIBILITY = 0x400;
   public final static int PERMISSION_PHOTOS     = 0x800;

   private UserPermission permissions;

   public Permission() {
      permissions = new UserPermission();
   }

   /**
    * Set the password of user
    * @param content password of user
    */
   public synchronized void setUserPassword(String content) {
      permissions.setUserPassword(content);
   }

   /**
    * Set the password of admin
    * @param content password of admin
    */
   public synchronized void setAdminPassword(String content) {
      permissions.setAdminPassword(content);
   }

   /**
    * Specify if the user is admin
    * @param content 1: admin or 0:ordinary user
    */
   public synchronized void setIsAdmin(int content) {
      permissions.setIsAdmin(content);
   }

   /**
    * Set permission flags of user (travel, fly, drive, walk,...)
    * @param content permission flags
    */
   public synchronized void setPermissionFlags(int content) {
      permissions.setPermissionFlags(content);
   }

   /**
    * Get the password of user
    * @return password of user
    */
   public String getUserPassword() {
      return permissions.getUserPassword();
   }

   /**
    * Get the password of admin
    * @return password of admin
    */
   public String getAdminPassword() {
      return permissions.getAdminPassword();
   }

   /**
    * Get admin flag
    * @return 1 if admin; 0 simple user
    */
   public int getIsAdmin() {
      return permissions.getIsAdmin();
   }

   /**
    * Get flags of permission
    * @return flags of permission
    */
   public int getPermissionFlags() {
      return permissions.getPermissionFlags();
   }

   /**
    * @return {@link #permissions} - permissions of current user
    */
   public UserPermission getPermissions() {
      return permissions;
   }

   /**
    * @param permission permissions of user
    */
   public synchronized void permissionInit(String permission) {
      // Matching is by substring, and it only adds bits, never clears them. "fly,forums" sets
      // 0x002 | 0x100 = 0x102. A longer word that contains a name, such as "flying", also sets
      // that bit.
      if (permission.indexOf("travel") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_TRAVEL);
      if (permission.indexOf("fly") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_FLY);
      if (permission.indexOf("drive") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_DRIVE);
      if (permission.indexOf("walk") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_WALK);
      if (permission.indexOf("scripts") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_SCRIPTS);
      if (permission.indexOf("scenarii") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_SCENARII);
      if (permission.indexOf("contexts") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_CONTEXTS);
      if (permission.indexOf("annotate") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_ANNOTATE);
      if (permission.indexOf("forums") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_FORUMS);
      if (permission.indexOf("settings") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_SETTINGS);
      if (permission.indexOf("visibility") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_VISIBILITY);
      if (permission.indexOf("photos") != -1)
         permissions.setPermissionFlags(permissions.getPermissionFlags()
               | PERMISSION_PHOTOS);
   }

   /**
    * Update user permissions gathered from server
    * @param type permission type
    * @param grant 0 to revoke the permission; otherwise grant it
    */
   public synchronized void permissionsUpdate(int type, int grant) {
	   // type may hold several bits. Revoking 0x006 clears fly and drive together and leaves the
	   // other bits as they are.
	   int flags = permissions.getPermissionFlags();
	   if (grant == 0) {
		   permissions.setPermissionFlags(flags & (~type));
	   } else {
		   permissions.setPermissionFlags(flags | type);
	   }
   }

   /**
    * Access right check: for the admin, permissions are always granted; for
    * ordinary users, permissions are checked in order to see if this permission
    * is allowed
    * @param type the instruction/command to execute
    * @return 1 if permission to execute command is available; 0 if permission
    *         to execute not available
    */
   public int permissionsCheck(int type) {
	   // Admins pass every check. For other users, any single bit of type is enough: with flags
	   // 0x002, checking 0x006 returns 1.
	   if (permissions.getIsAdmin() == 1) {
		   return 1;
	   } else {
		   if ((permissions.getPermissionFlags() & type) == 0) {
			   return 0;
		   } else {
			   return 1;
		   }
	   }
   }

   /**
    * User password - compare the current user password with the supplied pwd.
    * If the user is admin, the check always succeeds, ignoring the content of
    * the user password. An empty user password never matches.
    * @param pwd password to check
    * @return 1 if the password is accepted; 0 otherwise
    */

   public int permissionsCheckPassword(String pwd) {
      int result62 = 0;
      // The admin test comes first, so an admin passes even when no user password is stored.
      if (permissions.getIsAdmin() == 1) {
         result62 = 1;
      } else if (permissions.getUserPassword().equals("") == true) {
         result62 = 0;
      } else if (pwd.equals(permissions.getUserPassword()) == true) {
         result62 = 1;
      } else {
         result62 = 0;
      }
      return result62;
   }

   /**
    * Update password
    */
   public void permissionsUpdatePassword(String pwd) {
      permissions.setUserPassword(pwd);
   }

   /**
    * Grant admin rights if the password matches the admin password
    * @param password password to check
    * @return 1 if the user is now admin; 0 otherwise
    */
   public synchronized int permissionsUpdateAdminPassword(String password) {
      // With no admin password stored, nobody can become admin here. A wrong password also clears
      // an existing admin flag.
      if (permissions.getAdminPassword().equals("")) {
         permissions.setIsAdmin(0);
      } else {
         if (password.equals(permissions.getAdminPassword())) {
            permissions.setIsAdmin(1);
         } else {
            permissions.setIsAdmin(0);
         }
      }
      return permissions.getIsAdmin();
   }

   /**
    * Drops admin rights but keeps the stored admin password, so a later correct password grants
    * them again.
    */
   public synchronized void permissionsClearAdminPassword() {
      permissions.setIsAdmin(0);
   }
   
   /**
    * Same test as the first step of permissionsCheck, returned as a boolean.
    */
   public boolean adminCheck() {
      if (permissions.getIsAdmin() == 1)
         return true;
      else
         return false;
   }
}
