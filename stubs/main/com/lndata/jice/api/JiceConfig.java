// Stand-in for the Jice analytics SDK's settings, which can't be had here: the app sets none.
package com.lndata.jice.api;

public class JiceConfig {
}
