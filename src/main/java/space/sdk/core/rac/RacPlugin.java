/*
 * Sets up the RAC node. It reads the commander role and the board and USB selection from GPIO
 * pins, sets up and saves config defaults, and may override the commander role from config. It
 * then registers the serial and Redis adapters and the packet handler, and initializes the health,
 * command, data and mission services. The last error is kept as a fixed 64-byte array.
 */
package space.sdk.core.rac;

import com.google.inject.Inject;

import java.nio.charset.StandardCharsets;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.plugin.SpacePlugin;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.comm.SerialAdapter;
import space.sdk.core.rac.entities.command.CommandHandler;
import space.sdk.core.rac.entities.data.RacDataService;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;
import space.sdk.core.utils.GPIOUtil;

public class RacPlugin extends SpacePlugin {

    public static String uuid;

    public static LanderStateMsg lastLanderStateMsg = null;

    public static boolean isCommander = false;

    public static int board = -1;
    public static int usbSel = -1;

    public static int queueSize = 0;

    public static boolean forceCommander = false;

    public static byte[] lastError = new byte[64];

    @Inject
    private ConfigService configService;

    @Inject
    private CommService commService;

    public RacPlugin(){}

    @Override
    public void onEnable(){

        // The GPIO value decides the role unless force_commander is set, in which case it is
        // replaced below.
        isCommander = GPIOUtil.gpioIntValue(20) == 1;
        usbSel = GPIOUtil.gpioIntValue(89);
        board = GPIOUtil.gpioIntValue(60);

        // The error starts as NO_MSG until a lander frame sets something else.
        setLastError(RacError.NO_MSG);

        System.out.println("Setting up RAC Config Values.");

        // Defaults for four keys are set up and saved before any of them is read.
        configService.setup("uuid","nebula")
                .setup("serial-port","/dev/ttyS1")
                .setup("commander","0")
                .setup("force_commander","0")
                .save();

        RacPlugin.uuid = configService.getValue("uuid");

        System.out.println("Node UUID: "+uuid);

        // Only the value "1" (any case) turns forcing on. The commander key is then used as is, so
        // "0" forces the node out of the commander role.
        forceCommander = configService.getValue("force_commander").equalsIgnoreCase("1");
        if(forceCommander){
            isCommander = configService.getValue("commander").equalsIgnoreCase("1");
        }

        System.out.println("Loading Serial Adapter...");
        // The serial adapter is opened on the configured port and registered like the Redis
        // adapter.
        commService.register(new SerialAdapter(configService.getValue("serial-port")),true);

        System.out.println("Loading REDIS Adapter...");
        commService.register(new RedisAdapter(),true);

        System.out.println("Loading RACMessageHandler");
        commService.registerHandler(new RACMessageHandler());

        System.out.println("Starting Health Service...");
        SpaceSDK.getInstance().getInjector().getInstance(HealthService.class).init();
        SpaceSDK.inject(CommandHandler.class).init();
        SpaceSDK.inject(RacDataService.class).init();
        SpaceSDK.inject(MissionService.class).init();
    }



    @Override
    public void onDisable() {

    }

    /**
     * Stores the enum constant's name, for example "CMD_404".
     */
    public static void setLastError(final RacError error){
        setErrorMsg(error.name());
    }

    /**
     * Copies the UTF-8 bytes into a new 64-byte array. Longer messages are cut at 64 bytes, and
     * shorter ones are padded with zeros. For example, "CMD_404" fills 7 bytes and leaves 57
     * zeros.
     */
    public static void setErrorMsg(String message){
        final byte[] error = new byte[64];
        byte[] messageByte = message.getBytes(StandardCharsets.UTF_8);
        for(int i = 0; i < error.length; i++){
            if(messageByte.length > i){
                error[i] = messageByte[i];
            }
        }

        // The array is replaced, not changed in place, so a caller holding the old array still
        // sees the old message.
        lastError = error;
    }


}
