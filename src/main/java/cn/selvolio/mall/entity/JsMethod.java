/*
 * Method call request: method name, parameters as a string, and a callback name.
 */
package cn.selvolio.mall.entity;

public class JsMethod {
    public String method;
    public String params;
    public String callback;
}
