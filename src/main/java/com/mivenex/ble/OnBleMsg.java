/*
 * Empty type with no methods, passed to initFrimUpdate.
 */
package com.mivenex.ble;

public interface OnBleMsg
{
}
