// Stand-in for the VIN recognition SDK's system camera screen.
package com.ocrgroup.activity;

public class VinSystemActivity extends StandInVinActivity {
}
