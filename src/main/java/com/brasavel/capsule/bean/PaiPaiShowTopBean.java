package com.brasavel.capsule.bean;

/**
 * One entry of paipai/top; no screen reads its fields yet.
 */
public class PaiPaiShowTopBean {
}
