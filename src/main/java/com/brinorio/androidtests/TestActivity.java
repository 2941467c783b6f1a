/*
 * An empty FragmentActivity subclass that adds no behaviour of its own.
 */
package com.brinorio.androidtests;

import android.support.v4.app.FragmentActivity;

public class TestActivity extends FragmentActivity {
}
