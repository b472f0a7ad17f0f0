package LorlaTro.tools;

/** High-level math utilities.
 * 
 * @see Defines
 */
public final class SuperMath 
{
	static final private int PI_TIMES_10000 = 31415;
	static final private int FNV1_OFFSET = 0x811c9dc5; // 32bit FNV offset basis
	static final private int FNV1_PRIME = 0x01000193; // 32bit FNV prime

	static final private short[] sinTable = Variables.__arraydataShort[54];
	static final private int[] arctanTable = Variables.__arraydataInt[10];
	static final private int[] arcsinTable = Variables.__arraydataInt[11];
	
	/** Gets the absolute value for long data */
	static public final long abs(final long n) 
	{
		// Long.MIN_VALUE has no positive counterpart in long, so it is returned unchanged.
		return (n < 0) ? -n : n;
	} // abs(long)

	/** Gets the absolute value for int data */
	static public final int abs(final int n) 
	{
		return (n < 0) ? -n : n;
	} // abs(int)

	
	/** Transform a set of vectors (3) using a transformation matrix (3x3). */
	static public final int[] trans3Vec(int[] v, int[][] m) 
	{
		// Matrix entries are precised (2880 = 1.0), so each sum is divided by 2880. Long
		// intermediates keep the products from overflowing int.
		final int[] sol3 =
		{
				(int)(((long)v[0] * m[0][0] + (long)v[1] * m[0][1] + (long)v[2] * m[0][2]) / Defines.PRECISION),
				(int)(((long)v[0] * m[1][0] + (long)v[1] * m[1][1] + (long)v[2] * m[1][2]) / Defines.PRECISION),
				(int)(((long)v[0] * m[2][0] + (long)v[1] * m[2][1] + (long)v[2] * m[2][2]) / Defines.PRECISION) };
		return sol3;
	}

	/** Gets the square root of large numbers using smart method */
	static public final long lsqrt(final long number)
	{
	   if (number<0)
	       throw new ArithmeticException("cannot lsqrt "+number);
	   
	   long a = 1; // "0" would make denominator 0 in the following loop. we don't want that
	   long b = lsqrtNext(a,number);
	   // Newton steps stop once consecutive guesses differ by at most 1. The loop below then
	   // brings b down to the floor root. For 10 the guesses go 5, 3, 3, and the result is 3,
	   // since 3*3 ≤ 10.
	   while (abs(b-a)>1)
	   {
	       a=b;
	       b=lsqrtNext(a,number);
	   } // while not correct
	   
	   while (b*b>number)b--;
	   
	   return b;
	} // lsqrt(number)
	
	/** Helper method for lsqrt(long), next iteration step */
	static private final long lsqrtNext(final long a, final long number)
	{
	   return ( number/a+a)>>1;
	} // lsqrtNext(long,long)

	
	static public long lsqr(long x)
	{
		return x*x;
	} // lsqr(long)
	
	
	/** Computes a number to a given power */
	static public final long precisedPower(final long number, final long iterations)
	{
		// Input and output are precised, and each product is rescaled by Defines.unPreciseLong. A
		// power of 0 gives 2880, which is 1.0.
		long result = 0;
		
		if (iterations==0)
		{ // everything at the power of 0=1
			result=Defines.PRECISION;
			return result;
		} // 

		final long absRepeat = SuperMath.abs(iterations); 
		
		result = number;
		
		for (int a=0;a<absRepeat-1;a++)
		{
			 result=Defines.unPreciseLong(result*number);
		} // for each time
		
		// if inverse power requested, divide 1 (precise) by the result
		if (iterations<=0)
		{
			// Reciprocal in precised units, since 2880*2880/r equals 1.0/r. A result of 0 makes
			// this division throw ArithmeticException.
			result=Defines.PRECISION_SQUARED/result;
		}
		
		return result;
	} // precisedPower(long, long)
	
	
	/** Gets sin()*1000 value for an angle in degrees */
	static public final long sinTimesThousand(long angle) 
	{
		// Java's % keeps the sign, so -30 stays -30 and is then shifted to 330 to index the table.
		angle%=360;
		if (angle<0) angle+=360;
		return sinTable[(int)angle];
	} // sinTimesThousand(long)

	/** Gets cos()*1000 value for an angle in degrees, this is a modified sin() to cos() */
	static public final long cosTimesThousand(long angle) 
	{
		// cos(a) = sin(a + 90).
		angle+=90;
		angle%=360;
		if (angle<0) angle+=360;
		return sinTable[(int)angle];
	} // cosTimesThousand(long)

	/** tan() using look-up tables only. Is precised*1000 */
	static public final long tanTimesThousand(long angle)
	{ // return sin/cos*1000. This output is precised*1000
		// sin*1000*1000 / (cos*1000) gives tan*1000.
		return sinTimesThousand(angle)*1000/cosTimesThousand(angle);
	} // tanTimesThousand(long)

	/** cot() using look-up tables only. Is precised*1000 */
	static public final long cotTimesThousand(long angle)
	{
		return cosTimesThousand(angle)*1000/sinTimesThousand(angle);
	} // cotTimesThousand(long)

	
	/** Calculate a precised trigonometric value, for smart rounding in case of sin,cos, etc. */
	static public final long unPreciseTrigo(long x)
	{
		// Rounds half away from zero: 1500 gives 2, -1500 gives -2, and 1499 gives 1.
		if ((abs(x)%1000)>=500)
		{ // round as expected
			x=(x/1000)+(x>0?1:-1);
		}
		
		else
		{ // take simple component
			x=x/1000;
		}
		
		return x;
	} // unPreciseTrigo(long)
	
	/** Gets the X component of a vector of the given size and direction.
	 * @param angle is precised.
	 */
	static public final long getVectorX(long size, long angle)
	{
		// The angle arrives precised and is reduced to whole degrees before the table lookup. The
		// product is truncated toward zero.
		angle=Defines.unPrecise(angle);
		angle%=360;
		if (angle<0) angle+=360;
		long cosValue=cosTimesThousand((int)angle);
	
		return (int)(cosValue*size/1000);
	} // getVectorX(long, long)
	
	static public final long getVectorY(long size, long angle)
	{
		angle=Defines.unPrecise(angle);
		angle%=360;
		if (angle<0) angle+=360;
		long sinValue=sinTimesThousand((int)angle);

		return (int) (sinValue*size/1000);
	} // getVectorY(long, long)


	/** Rotates a vector using x and y values */
	static public final long rotateAndGetX(long x, long y, long angle)
	{
		long res = cosTimesThousand(angle)*x - sinTimesThousand(angle)*y;
		// For a positive res, a remainder of 500 or more rounds up, so 1600 gives 2.
		return ((res%1000)>=500)?((int)((res/1000)+1)):(int)(res/1000);
	} // rotateAndGetX(long,long,long)
	
	/** Rotates a vector using x and y values */
	static public final long rotateAndGetY(long x, long y, long angle)
	{
		long res = sinTimesThousand(angle)*x + cosTimesThousand(angle)*y;
		return ((res%1000)>=500)?((int)((res/1000)+1)):(int)(res/1000);
	} // rotateAndGetY(long,long,long)
	

	
	/** arctan() using look-up tables only. Is precised*1000 */
	static public final long getArctanTimesThousand(long x)
	{
		final long absX=SuperMath.abs(x);
		// see atan(x) as a 45 degree triangle, so 90 degrees is a long line of value higher than x
		int angle=absX<Defines.PRECISION?
		      arctanTable[(int)((arctanTable.length-1)*absX/Defines.PRECISION)]:
		      90000-arctanTable[(int)((arctanTable.length-1)*Defines.PRECISION/absX)]; 
		
		if (x<0)
		{
		     angle=-angle;
		}
		
		return angle;
	} // getArctanTimesThousand(long)
	
	/** arcsin() using look-up tables only. Is precised*1000 */
	static public final long getArcsinTimesThousand(long x)
	{
		if (x>Defines.PRECISION||x<-Defines.PRECISION)
			throw new RuntimeException("asin(x) can only get x such as: -1 =< x =< 1");
		
		final long absX=SuperMath.abs(x);

		int angle=arcsinTable[(int)((arcsinTable.length-1)*absX/Defines.PRECISION)];
		if (x<0)
		{
		     angle=-angle;
		}
		
		return angle;
	} // getArcsinTimesThousand(long)
	
   /** returns arccos(x*1000)*1000 */
   static public final long getArccosTimesThousand(long x)
   {
      // acos = 90° − asin, both in thousandths of a degree.
      return (90000-getArcsinTimesThousand(x));
   }// getArccosTimesThousand(long)

	/** With the input, deduces the slope of the vector => the angle of rotation */
	static public final long getAngleTimesThousand(long x, long y)
	{
		long X=x<0?-x:x;
		long Y=y<0?-y:y;
		
		boolean invert=false;

		// The XOR swap makes Y ≤ X, so Y/X ≤ 1 stays inside the table. When x and y are both 0,
		// the division by X throws ArithmeticException.
		if (X<Y)
		{
			invert=true;
			X^=Y;
			Y^=X;
			X^=Y;
		}

		long index=(arctanTable.length-1)*Y/X;
		int angle=arctanTable[(int) index];

		if (invert)
		{ // arctan is for <45 angles so...
			angle=90000-angle;
		}
		
		// Maps the first-quadrant angle to its quadrant, giving a result in 0..360000.
		if (x<0 && y<0)
		{ // 180-270
			angle=180000+angle;
		}
		
		else if (x<0)
		{ // 90-180
			angle=180000-angle;
		}
		
		else if (y<0)
		{ // 270-360
			angle=360000-angle;
		} // y<0
		
		return angle; 
	} // getAngleTimesThousand(long,long)
	
	
	/** Fast approximate length of a vector */
	public static long vectorLength(long a, long b)
	{
	   if (a < 0) a=-a; // abs()
	   if (b < 0) b=-b;
	
	   if (a == 0) return b;   // check if a or b are 0
	   if (b == 0) return a;
	
	   if (a < b)
	   {
	      long t = a;           // swap a and b to make sure a is larger
	      a = b;
	      b = t;
	   }
	
	   // Approximates a*(1 − 1/32 − 1/128) + 1.5b*(1/4 + 1/64). For (3, 4): a=4, b=3 becomes 4,
	   // and the result is 4 + 1 = 5.
	   b += b >> 1;
	   return a - (a >> 5) - (a >> 7) + (b >> 2) + (b >> 6);
	} // vectorLength(long,long)

	
	public static long max(long a, long b)
	{
		return a>b?a:b;
	} // max(long,long)

	public static long max(long a, long b, long c)
	{
		long max=a;
		if (b>max) max=b;
		if (c>max) max=c;
		return max;
	} // max(long,long,long)

	public static long max(long[] x)
	{
		// An empty array throws ArrayIndexOutOfBoundsException.
		long result=x[0];
		for (int a=1;a<x.length;a++)
		{
			long c=x[a];
			if (c>result) result=c;
		}
		
		return result;
	} // max(long[])
	
	public static long min(long a, long b)
	{
		return a>=b?b:a;
	} // min(long,long)

	public static long min(long a, long b, long c)
	{
		long  min=a;
		if (b<min) min=b;
		if (c<min) min=c;
		return min;
	} // min(long,long,long)

	public static long min(long[] x)
	{
		long result=x[0];
		for (int a=1;a<x.length;a++)
		{
			long c=x[a];
			if (c<result) result=c;
		}
		
		return result;
	} // min(long[])

	public static long avg(long[] x)
	{
		long result=0;
		for (int a=0;a<x.length;a++)
		{
			result=result+x[a];
		}
		// An empty array divides by zero and throws. The result truncates toward zero.
		return result/x.length;
	} // avg(long[])

	public static long avg(long x1, long x2)
	{
		return (x1+x2)/2;
	} // avg(long x1, long x2)

	public static long avg(long x1, long x2, long x3)
	{
		return (x1+x2+x3)/3;
	} // avg(long x1, long x2, long x3)

	/** Returns the larger of the precised width and height distortions from the original image */
	public static int measureStretchDistortion(int goodWidth, int goodHeight, int testWidth, int testHeight)
	{
	    // A zero test dimension counts as the worst possible distortion.
	    if (testWidth == 0 || testHeight == 0)
		    return Integer.MAX_VALUE;

	    // Precised ratio minus 1.0: good 100 against test 50 gives 5760 − 2880 = 2880, which is
	    // 100%.
	    final int distortionWidth = abs(goodWidth*Defines.PRECISION/testWidth-Defines.PRECISION);
	    final int distortionHeight = abs(goodHeight*Defines.PRECISION/testHeight-Defines.PRECISION);

	    return Math.max(distortionWidth, distortionHeight);
	} // measureStretchDistortion(int,int,int,int)

	

	/**
	 * Standard 32-bit FNV-1a over the four bytes of the int, lowest byte first. The seeded
	 * overload lets hashes be chained.
	 */
	public static final int FNV1a(int octet)
	{
	    return FNV1a(FNV1_OFFSET, octet);
	}
	public static final int FNV1a(int seed, int octet)
	{
	   int hash = seed;
	   hash = (hash ^ (octet & 0xFF)) * FNV1_PRIME;
	   hash = (hash ^ ((octet>>8) & 0xFF)) * FNV1_PRIME;
	   hash = (hash ^ ((octet>>16) & 0xFF)) * FNV1_PRIME;
	   hash = (hash ^ ((octet>>24) & 0xFF)) * FNV1_PRIME;
	   return hash;
	} // FNV1a(int,int)
	

   /** Converts precised number to decimal value => int.xx
     * Note: output range in not verified.
	 * @return string representation of x */
	public static final String toDecimal(final int x)
	{
	    String sign;
	    if (x>=0)
	         sign="";
	    else
	         sign="-";
	    
	    int integerComponent = abs(x)/Defines.PRECISION;
	    int decimalComponent = abs(x)%Defines.PRECISION;
	    // Hundredths are rounded up. 4320 gives 1.50, and 2879 gives 100 hundredths, which carries
	    // to 1.00.
	    decimalComponent = ((decimalComponent*100)+(Defines.PRECISION-1))/Defines.PRECISION;
	    
	    if (decimalComponent<10)
	         return new String(sign+Integer.toString(integerComponent)+".0"+Integer.toString(decimalComponent));
	    else if (decimalComponent<100)
	         return new String(sign+Integer.toString(integerComponent)+"."+Integer.toString(decimalComponent));
	    else {
	         return new String(sign+Integer.toString(integerComponent+1)+".00");
	    }
	} // toDecimal(int)

	/** A simple low-pass filter for tracking 1D data belonging to a range of data(with no wrapping)
	 * @param frequency precised and normalized(thus 0 less influence and 2880 more influence)
	 * */
	public static final void lowpassFilter(final int[] source, final int[] mainResult, int frequency)
	{
	   // The assert is checked only when assertions are enabled.
	   assert(source.length==mainResult.length);
	   
	   for (int a=0;a<mainResult.length;a++)
	   {
	      final int notf=Defines.PRECISION-frequency;
	      // Weighted mix: frequency 2880 replaces the value with source, and 0 leaves it
	      // unchanged. A value of 100 with source 200 and frequency 1440 gives 150.
	      mainResult[a]=(mainResult[a]*notf+source[a]*frequency)/Defines.PRECISION;
	   } // for axis
	} // lowpassFilter(int[],int[],int)

} // Math
