// Stand-in for the Linphone SDK (org.linphone.core), not the real native engine: a sound device the core can route a call's audio to or from.
package org.linphone.core;

import java.util.EnumSet;

public class AudioDevice {
    public enum Type { Earpiece, Speaker, Microphone, Headphones, Bluetooth }
    public enum Capabilities { CapabilityPlay, CapabilityRecord }

    /**
     * Fixed here; the SDK reports each device's own driver.
     */
    private static final String DRIVER = "AAudio";
    private final String name;
    private final Type type;
    private final EnumSet<Capabilities> capabilities;

    AudioDevice(String name, Type type, EnumSet<Capabilities> capabilities) { this.name = name; this.type = type; this.capabilities = capabilities; }

    public String getId() { return DRIVER + ": " + name; }
    public String getDeviceName() { return name; }
    public String getDriverName() { return DRIVER; }
    public Type getType() { return type; }
    public boolean hasCapability(Capabilities capability) { return capabilities.contains(capability); }
}
