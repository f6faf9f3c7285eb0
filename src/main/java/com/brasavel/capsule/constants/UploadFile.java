/*
 * Names of server interfaces for file upload and for adding or updating member, holder and
 * family-number data; the fields are static but not final.
 */
package com.brasavel.capsule.constants;

public class UploadFile {
    public static String UPLOAD_FILE = "upload_file";    //file upload interface
    public static String UPDATE_USERINFO = "member_update";
    public static String ADD_HOLDER_INFO = "improve_json";
    public static String UPDATE_HOLDER_INFO = "holder_v2_update_json";
    public static String ADD_FOLLOW_MEMBER_FOR_BABY2 = "family_number_v2_add";
    public static String UPDATE_FOLLOW_MEMBER_FOR_BABY2 = "family_number_v2_update";
}
