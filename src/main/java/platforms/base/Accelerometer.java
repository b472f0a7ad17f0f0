package platforms.base;

import LorlaTro.tools.Defines;
import LorlaTro.tools.Log;
import LorlaTro.tools.SuperMath;

/**
 * Handle accelerometer events
 * Follows the orientation.
 * Attempting to initialize an unsupported accelerometer only logs the failure;
 * the accelerometer then stays stopped.
 */
public class Accelerometer {
	
	public static final int LOCAL_X = 0, LOCAL_Y = 1, LOCAL_Z = 2;
	
	protected static final int ROTATION_NATIVE = 0;
	protected static final int ROTATION_90 = 1;
	protected static final int ROTATION_180 = 2;
	protected static final int ROTATION_270 = 3;
	
	/**
	 * Gravity expressed as acceleration at the surface of the 
	 * earth (in phantom units)
	 */
	private static final int G_MAGNITUDE = 28253;
	/**
	 * Sentinel meaning "not yet computed" for the cached norm and tilts, and "unknown" for the
	 * rotation.
	 */
	private static final int INVALID_VALUE = 0xDEADBEEF;
	
	/**
	 * The low-pass filter factor used in computing acceleration values
	 * for device tilt.  Use 
	 * smaller values to filter out more activity, with the limitation
	 * that applications will respond more slowly to drastic changes of
	 * acceleration.  Use larger values to make applications respond more 
	 * quickly, at the cost of additional jitter.
	 */
	private static final int LPF_SMOOTH = 720;	
	
	// check to see if the accelerometer needs to be init
	private static boolean sRunning = false;
	
	private static int[] sAccelerationVector;
	private static int[] sLastSample;
	private static int sLastVectorNorm;
	private static int sLastTiltX;
	private static int sLastTiltY;
	private static int sLastRotation;
	private static int sSensitivityX;
	private static int sSensitivityY;
	
	static {
		// Until the first sample arrives, both vectors point along -Y with gravity's magnitude.
		sAccelerationVector = new int[]{0, -G_MAGNITUDE, 0};
		sLastSample = new int[]{0, -G_MAGNITUDE, 0};
		sLastVectorNorm = INVALID_VALUE;
		sLastTiltX = INVALID_VALUE;
		sLastTiltY = INVALID_VALUE;
		sLastRotation = INVALID_VALUE;
		sSensitivityX = 518400; // default sensitivity
		sSensitivityY = 518400; // default sensitivity
	}
	
	public static void start(Object context) {
		phantomSetContext(context);
		if (Accelerometer.isAvailable()) {
			boolean res = phantomStart();
			if (res) {
				Log.d("Accelerometer initialized successfully", "Accelerometer");
				// Caches are reset and sRunning is set only when the platform start succeeds.
				sLastVectorNorm = INVALID_VALUE;
				sLastTiltY = INVALID_VALUE;
				sLastTiltX = INVALID_VALUE;
				sRunning = true;
			} else {
				Log.d("Accelerometer initialization failed", "Accelerometer");
			}
		} else {
			Log.d("Accelerometer not available", "Accelerometer");
		}
	}

	public static void stop() {
		// The platform stop runs only after a successful start; a repeated stop just logs.
		if (sRunning) {
			phantomStop();
			Log.d("Accelerometer stopped", "Accelerometer");
			sRunning = false;
		} else {
			Log.d("Stop requested without start - ignoring", "Accelerometer");
		}
	}
	
	public static boolean isAvailable() {
		throw new RuntimeException("Phantom method");
	}

	public static void updateAcceleration() {
		if (sRunning) {
			try {
				// The raw sample stays in sLastSample for getDeviceForce*, while tilt is computed
				// from the low-pass filtered sAccelerationVector.
				phantomCurrentAcceleration(sLastSample);
				SuperMath.lowpassFilter(sLastSample, sAccelerationVector, LPF_SMOOTH);
				sLastRotation = phantomGetCurrentRotation();
				// Cached tilts and norm are invalidated after every sample, so the getters
				// recompute them from the new filtered vector.
				sLastTiltX = INVALID_VALUE;
				sLastTiltY = INVALID_VALUE;
				sLastVectorNorm = INVALID_VALUE;
			} catch (Throwable th) {
				Log.e("Can't read accelerometer values", th, "Accelerometer");
			}
		}
	}	

	public static int getTiltX() {
		int result;
		if (!sRunning) {
			//
			// accelerometer is not running, return 0.
			//
			result = 0;
		} else if (sLastTiltX != INVALID_VALUE) {
			//
			// already calculated this tilt value
			//
			result = sLastTiltX;
		} else {
			int axisValue;
			// The rotation picks which device axis, and which sign, maps to screen X. An unknown
			// rotation, including the sentinel before the first update, gives an axis value of 0.
			switch (sLastRotation) {
			case ROTATION_NATIVE:
				axisValue = -sAccelerationVector[0];
				break;
			case ROTATION_90:
				axisValue = -sAccelerationVector[1];
				break;
			case ROTATION_180:
				axisValue = sAccelerationVector[0];
				break;
			case ROTATION_270:
				axisValue = sAccelerationVector[1];
				break;
			default:
				axisValue = 0;
				break;
			}
			sLastTiltX = axisToTilt(axisValue, 0);

			//
			// If sensitivity not default, adjust range accordingly
			//
			if (sSensitivityX != 518400) {
				// Example: a sensitivity of 1036800 gives a scale factor of 746496000 / 518400 =
				// 1440. The scaled tilt is clamped to ±2*720*180 = ±259200. A sensitivity of 0 or
				// 1 makes the divisor zero and throws ArithmeticException.
				int scaleFactor = (int)(746496000L / (sSensitivityX / 2));
				sLastTiltX = Math.max(Math.min(Defines.unPrecise(sLastTiltX * scaleFactor), 2 * 720 * 180), -2 * 720 * 180);
			}
			result = sLastTiltX;
		}
		return result;
	}

	public static int getTiltY() {
		return 0;
	}

	public static int getDeviceForceX() {
		return sLastSample[0];
	}

	public static int getDeviceForceY() {
		return sLastSample[1];
	}

	public static int getDeviceForceZ() {
		return sLastSample[2];
	}

	public static int getDeviceOrientation() {
		// Each quarter turn adds 2*180*720 = 259200 units.
		int orientation;
		switch (sLastRotation) {
		case ROTATION_NATIVE:
			orientation = 0;
			break;
		case ROTATION_90:
			orientation = 2 * 180 * 720;
			break;
		case ROTATION_180:
			orientation = 2 * 2 * 180 * 720;
			break;
		case ROTATION_270:
			orientation = 3 * 2 * 180 * 720;
			break;
		default:
			orientation = 0;
			break;
		}
		return orientation;
	}
	
	public static void setSensitivityX(int sensitivity){
		sSensitivityX = sensitivity;
	}

	public static int getSensitivityX(){
		return sSensitivityX;
	}
	
	public static void setSensitivityY(int sensitivity){
	}	
	
	/**
	 * Check for an invalid vectorNorm and if none has been calculated yet, calculate
	 * one.  The norm is cached until the next sample is read.
	 */
	private static int validateNorm() {
		if (sLastVectorNorm == INVALID_VALUE) {
			// Components are widened to long before squaring, so the sum of squares cannot
			// overflow int. Example: the initial vector (0, -28253, 0) has norm 28253.
			sLastVectorNorm = (int)SuperMath.lsqrt(sAccelerationVector[0] * (long)sAccelerationVector[0] + sAccelerationVector[1] * (long)sAccelerationVector[1] + sAccelerationVector[2] * (long)sAccelerationVector[2]);
		}
        return sLastVectorNorm;
	}
	
	/**
	 * Convert an accelerometer axis value to its tilt equivalent - the angle
	 * relative to the position where the local axis is pointing straight down (i.e., 
	 * horizontal.)
	 *
	 * @param turnAxisValue  the accelerometer value being assigned to the off-north axis
	 *
	 * @param zeroTilt      unused
	 */
	private static final int axisToTilt(int turnAxisValue, int zeroTilt) {
      // Fills the cached norm read below; the returned value is not needed here.
      validateNorm();

      if (sLastVectorNorm != 0) {
          // The axis value is scaled by 2880 and divided by the norm before the arccos lookup. The
          // result is rescaled by 2880/1000 and then lowered by 90*2*720*2 = 259200. A zero norm
          // returns 0 instead of dividing by zero.
          return (int)((SuperMath.getArccosTimesThousand(turnAxisValue * Defines.PRECISION / sLastVectorNorm) * Defines.PRECISION) / 1000L) - (90 * 2 * 720 * 2);
      } else {
          return 0; // scary shaking detected
      }
	}    
    
	// Phantom methods; the bodies here only throw
	//
	private static void phantomSetContext(Object context) { 
		throw new RuntimeException("Phantom method");
    }
	    
    private static boolean phantomStart() { 
		throw new RuntimeException("Phantom method");
    }
    
    private static void phantomStop() { 
		throw new RuntimeException("Phantom method");
    }
    
    private static void phantomCurrentAcceleration(int[] vector) { 
		throw new RuntimeException("Phantom method");
    }
    
    private static int phantomGetCurrentRotation() { 
		throw new RuntimeException("Phantom method");
    }    
}
