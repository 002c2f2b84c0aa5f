/*
 * Gathers the services the Lua bindings reach into one object, each held in a public final field
 * set once by the constructor. The scheduler is stored twice, as Session's invoker through the
 * super call and as the scheduler field here, so both names refer to the same Invoker.
 */
package unnamed;

/**
 * The engine object handed to the Lua bindings: one field per service the scripts reach.
 */
public final class LocationResult extends Session {
    public final LogBuffer syslog;
    public final Encoder paintEngine;
    public final AnimatedScreen display;
    public final Invoker scheduler;
    public final ControlPort events;
    public final TableStore aio;
    public final SessionFactory media;
    public final Telephony device;
    public final FileCache cache;
    public final Transformer codec;
    public final LocationSource2 gps;

    public LocationResult(LogBuffer syslog, Encoder paintEngine, AnimatedScreen display, Invoker scheduler,
            ControlPort events, TableStore aio, SessionFactory media, Telephony device,
            FileCache cache, Transformer codec, LocationSource2 gps) {
        // Java requires the super call first, so invoker is already set before any of this class's
        // fields are assigned.
        super(scheduler);
        this.syslog = syslog;
        this.paintEngine = paintEngine;
        this.display = display;
        this.scheduler = scheduler;
        this.events = events;
        this.aio = aio;
        this.media = media;
        this.device = device;
        this.cache = cache;
        this.codec = codec;
        this.gps = gps;
    }
}
