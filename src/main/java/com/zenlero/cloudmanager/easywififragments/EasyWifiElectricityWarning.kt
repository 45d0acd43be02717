package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiElectricityWarning : EasyWifiInfoStepAbstract(R.layout.easywifi_electricity_warning)
