/*
 * Empty marker Callback type and a setCallback that discards its argument.
 */
package ru.zenrenix.taxophone.view.view.base;

public class CallbackHost  {
    public interface Callback {}

    public void setCallback(CallbackHost.Callback callback) {
    }
}
