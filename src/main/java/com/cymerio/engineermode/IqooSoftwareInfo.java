/*
 * Picks a software production name and a producing company string for the current product model
 * and puts them in two text views. onCreate reads the model from AppFeature.getProductModel and
 * walks an if-else chain of model groups. The first group that matches sets both texts, and a
 * model matching no group gets the generic pair.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Show bbk fing iqoo software information.
 */
public class IqooSoftwareInfo extends Activity{

    private TextView sw_production_name;
    private TextView sw_production_company;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.xml.iqoo_software_info);
        sw_production_name = (TextView) findViewById(R.id.Software_Production_Name);
        sw_production_company = (TextView) findViewById(R.id.Production_Company);

        // Tests mix equals, which needs the whole name, and contains, which also catches longer
        // names holding the string; e.g. contains("PD1304T") matches any name with that text
        // inside.
        String productName = AppFeature.getProductModel();
        if (productName.equals("PD1304BW_EX") ||
                productName.contains("PD1227BW") || productName.contains("PD1227T") ||
                productName.contains("PD1225T") || productName.contains("PD1303") ||
                productName.contains("PD1224CT") || productName.contains("PD1224CW") ||
                productName.contains("PD1304BT") || productName.contains("PD1304T") ||
                productName.contains("PD1304W") || productName.contains("PD1222T") ||
                productName.contains("PD1222W") || productName.contains("PD1311T") ||
                productName.contains("PD1304BW")) {
            sw_production_name.setText(getString(R.string.software_production_name_vivo_v2_10_0));
            sw_production_company.setText(getString(R.string.production_company_vivo));
        } else if (productName.equals("PD1415A") ||
                productName.equals("PD1415D") ||
                productName.equals("PD1415LG4") ||
                productName.equals("PD1515A") ||
                productName.equals("PD1501D") ||
                productName.equals("PD1501LG4")) {
            sw_production_name.setText(getString(R.string.software_production_name_smart_phone_v2_0));
            sw_production_company.setText(getString(R.string.production_company_bbk));
        } else if (productName.equals("PD1207CT") ||
                productName.contains("PD1224T") ||
                productName.contains("PD1225W") ||
                productName.contains("PD1225T")) {
            sw_production_name.setText(getString(R.string.software_production_name_vivo_v2_1));
            sw_production_company.setText(getString(R.string.production_company_vivo));
        } else if (productName.equals("PD1227L") ||
                productName.contains("PD1302L") ||
                productName.contains("PD1302") ||
                productName.contains("PD1402L") ||
                productName.contains("PD1309L") ||
                productName.contains("PD1227V") ||
                productName.contains("PD1303F") ||
                productName.contains("PD1302F") ||
                productName.contains("PD1309BL")) {
            sw_production_name.setText(getString(R.string.software_production_name_bbk_v1_0));
            sw_production_company.setText(getString(R.string.production_company_bbk));
        } else if (productName.equals("PD1401L") ||
                productName.contains("PD1410L")) {
            sw_production_name.setText(getString(R.string.software_production_name_bbk_v2_0));
            sw_production_company.setText(getString(R.string.production_company_bbk));
        } else if (productName.equals("PD1309T")) {
            sw_production_name.setText(getString(R.string.software_production_name_mt6582));
            sw_production_company.setText(getString(R.string.production_company_bbk));
        } else if (productName.equals("PD1421") ||
                productName.equals("PD1421L") ||
                productName.equals("PD1421V")) {
            sw_production_name.setText(getString(R.string.software_production_name_v1_0));
            sw_production_company.setText(getString(R.string.production_company_bbk));
        } else if (productName.contains("PD1410B") ||
                productName.equals("PD1420L") ||
                productName.equals("PD1401CL")||
                productName.equals("PD1408F")||
                productName.equals("PD1424L")||
                productName.equals("PD1422L")||
                productName.equals("PD1503")) {
            sw_production_name.setText(getString(R.string.software_production_name_bbk_v4_0));
            sw_production_company.setText(getString(R.string.production_company_bbk));
        } else {
            sw_production_name.setText(getString(R.string.software_production_name));
            sw_production_company.setText(getString(R.string.production_company));
        }
    }
}
