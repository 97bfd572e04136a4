/* Stand-in for the Vdopia ads AdRequest (an ad service, not rebuilt). */
package com.vdopia.ads.lw;

public class AdRequest {
}
