/*
 * Lists the seven risk kinds the detector can record, each built with a display label.
 */
package app.risk.detect;

public enum RiskFlag {
    EMULATOR_OR_CLOUD_PHONE("模拟器或云手机风险"),
    VPN("VPN"),
    SYSTEM_PROXY_OR_PAC("系统代理或 PAC"),
    USB_OR_ADB_DEBUGGING("USB/ADB 调试风险"),
    DEBUGGER_CONNECTED("当前进程已连接调试器"),
    ROOT("Root 风险"),
    APP_CLONE_OR_VIRTUAL_CONTAINER("应用分身或虚拟容器风险");

    private RiskFlag(String str) {
    }
}
