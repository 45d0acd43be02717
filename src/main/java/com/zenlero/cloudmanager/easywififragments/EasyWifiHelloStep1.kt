package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiHelloStep1 : EasyWifiInfoStepAbstract(R.layout.easywifi_hello_step1)
