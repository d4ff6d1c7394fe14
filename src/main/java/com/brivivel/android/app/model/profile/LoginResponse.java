/*
 * Maps the login or register answer.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of login and register: the session token and whether an account was created.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
    public Action action;
    public String session;

    /**
     * Lower-case constant names match the JSON strings "login" and "register", since Jackson maps
     * enums by exact name.
     */
    public enum Action {
        login, register
    }
}
