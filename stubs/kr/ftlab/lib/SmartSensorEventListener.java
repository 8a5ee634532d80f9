// Stand-in for the sensor library kr.ftlab.lib, which no registry serves: the callbacks of SmartSensor.
package kr.ftlab.lib;

public interface SmartSensorEventListener {
    void onMeasured();

    void onSelfConfigurated();
}
