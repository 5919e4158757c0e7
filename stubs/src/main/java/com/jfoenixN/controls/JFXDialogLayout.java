/*
 * Stand-in for the dialog layout that the host application ships: JFoenix's own one.
 */
package com.jfoenixN.controls;

public class JFXDialogLayout extends com.jfoenix.controls.JFXDialogLayout {
}
