/*
 * Placeholder settings the deserializer returns when configurationType matches no known station.
 */
package com.zenlero.cloudapi.json.monitoring_services

open class UnknownMonitoringStation: MonitoringStation() {
}
