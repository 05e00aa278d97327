// Stand-in for the VIN recognition SDK's album import screen.
package com.ocrgroup.activity;

public class VinRecogActivity extends StandInVinActivity {
}
