package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiConnectAPStep4 : EasyWifiInfoStepAbstract(R.layout.easywifi_connect_ap_step4)
