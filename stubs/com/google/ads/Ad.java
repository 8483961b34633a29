// Stand-in for the old AdMob SDK's Ad (no registry serves that SDK); see README.
package com.google.ads;

public interface Ad {
}
