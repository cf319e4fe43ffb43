/*
 * Empty model for the settings screen, with no state or behaviour.
 */
package com.mycompany.gobool.more;

public class MoreModel implements IMore.Model {
}
