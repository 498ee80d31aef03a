package com.jalriro.base.core.dto;

/**
 * The signed-in account: sid is the session id sent as the "Sid" header, account its e-mail.
 */
public class UserInfo {
    public String sid;
    public String name;
    public String account;
    public String photoUrl;
}
