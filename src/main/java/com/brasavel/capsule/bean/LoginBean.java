package com.brasavel.capsule.bean;

/**
 * Reply of member/regist.json; the register screen reads only the envelope.
 */
public class LoginBean {
}
