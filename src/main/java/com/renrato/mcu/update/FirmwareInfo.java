/*
 * Declares an empty type with no fields or methods.
 */
package com.renrato.mcu.update;

public class FirmwareInfo {

}
