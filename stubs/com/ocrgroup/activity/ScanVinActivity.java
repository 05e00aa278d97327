// Stand-in for the VIN recognition SDK's camera scan screen.
package com.ocrgroup.activity;

public class ScanVinActivity extends StandInVinActivity {
}
