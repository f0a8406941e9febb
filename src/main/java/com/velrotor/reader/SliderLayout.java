/*
 * Empty class that declares no fields or methods.
 */
package com.velrotor.reader;

public class SliderLayout {

}
