package unnamed;

/**
 * The engine object handed to the Lua bindings: one field per service the scripts reach.
 */
public final class LocationResult extends Session {
    public final LogBuffer syslog;
    public final Encoder paintEngine;
    public final AnimatedScreen display;
    public final Invoker scheduler;
    public final ControlPort app;
    public final TableStore aio;
    public final SessionFactory media;
    public final Telephony device;
    public final FileCache cache;
    public final Transformer codec;
    public final LocationSource2 gps;

    public LocationResult(LogBuffer log, Encoder frameRenderer, AnimatedScreen menuManager, Invoker session,
            ControlPort inputDispatcher, TableStore net, SessionFactory callMonitor, Telephony device,
            FileCache cache, Transformer codec, LocationSource2 appServices) {
        super(session);
        this.syslog = log;
        this.paintEngine = frameRenderer;
        this.display = menuManager;
        this.scheduler = session;
        this.app = inputDispatcher;
        this.aio = net;
        this.media = callMonitor;
        this.device = device;
        this.cache = cache;
        this.codec = codec;
        this.gps = appServices;
    }
}
