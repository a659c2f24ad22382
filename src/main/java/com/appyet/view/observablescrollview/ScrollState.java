/*
 * The outcomes DragTracker gives a finished or cancelled drag; STOP means it stayed within the
 * slop.
 */
package com.appyet.view.observablescrollview;

/**
 * How a drag ended: UP moved the content toward later rows, DOWN back toward earlier ones.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
