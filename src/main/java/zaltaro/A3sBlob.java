package zaltaro;

import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;

/**
 * Blob container for BelsaTo data.
 * 
 */

public class A3sBlob
{
	/**A3sBlob constants although private members should only be modified inside
	 * the A3sBlob class, they are public as the TAG may be useful in other classes.*/
	public static String TAG = "A3sBlob";  // The debug tag
	/**
	 * A blob is either read-only or write-only for its whole life. The byte-array constructor
	 * picks read, the default constructor picks write, and no method changes mode afterwards.
	 */
	private static final int A3S_BLOB_READ_ONLY = 1;  // Current blob is read only
	private static final int A3S_BLOB_WRITE_ONLY = 2; // Current blob is write only
	/**
	 * Values for the second argument of Seek. Any other value leaves the position unchanged.
	 */
	public static final int A3S_BLOB_SEEK_FROMBEGIN = 1; // Inverval given to Seek() is taken from the beginning
	public static final int A3S_BLOB_SEEK_FROMCURRENT = 2; // Inverval given to Seek() is taken from the current position
	public static final int A3S_BLOB_SEEK_FROMEND = 3; // Inverval given to Seek() is taken from the end

	/**
	 * Every write appends by allocating a larger array and copying the old one into it. An array
	 * obtained earlier from GetBytes therefore does not show later writes.
	 */
	public byte[] buffer;  // The buffer itself
	private int mode;      // Current mode: read OR write
	/**
	 * Only reads and Seek move this. Writes always append at the end of the buffer, whatever the
	 * position.
	 */
	private int position;  // Current read position

	/**
	 * Default constructor. Creates a write only blob of size 0.
	 * A private member should only be accesed and modified from inside the A3sBlob class.
	 */
	public A3sBlob()
	{
		mode = A3S_BLOB_WRITE_ONLY;
		position = 0;
		buffer = new byte[0];
	}

	/**
	 * Constructor to be used in read-only situation. Creates a read only blob from a byte array
	 * @param source
	 */
	public A3sBlob(byte[] source)
	{
		mode = A3S_BLOB_READ_ONLY;
		position = 0;
		// The source bytes are copied, so later changes to the caller's array do not affect this
		// blob. A null source throws NullPointerException.
		buffer = new byte[source.length];
		System.arraycopy(source, 0, buffer, 0, source.length);
	}

	/**
	 * free memory used by the blob (not necessary in java but anyway)
	 */
	public void destroy()
	{
		// After this, any method that touches the buffer throws NullPointerException.
		if (buffer != null)
			buffer = null;
	}

	/**
	 * Return the current read position
	 * @return the current read position
	 * @throws IOException
	 */
	public int GetPosition() throws IOException
	{

		// There is no mode check here. On a write-only blob this stays 0.
		return position;
	}

	/**
	 * Return the number of bytes left to read
	 * @return the remaining bytes to read in the blob.
	 * @throws IOException
	 */
	public int GetRemaining() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");
		// For example, length 10 at position 7 leaves 3.
		return buffer.length - position;
	}

	/**
	 * Return the raw byte array.
	 * @return the byte array
	 */
	public byte[] GetBytes()
	{
		// This is the internal array, not a copy.
		return buffer;
	}

	/**
	 * Move current read position in the blob. 
	 * @param amount interpreted depending on the position
	 * @param position from where the amount is taken from the begining, the current position or the end
	 * @throws IOException illegal seek
	 */
	public void Seek(int amount, int position) throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be seeked");

		// The parameter hides the field, so the field is reached through this.position.
		switch (position)
		{
		case A3S_BLOB_SEEK_FROMBEGIN:
			if (amount > buffer.length)
				throw new IOException("Impossible to seek after the end.");
			this.position = amount;
			break;
		case A3S_BLOB_SEEK_FROMCURRENT:
			// For example, length 10 at position 4 accepts amounts up to 6.
			if (this.position + amount > buffer.length)
				throw new IOException("Impossible to seek after the end.");
			this.position += amount;
			break;
		case A3S_BLOB_SEEK_FROMEND:
			if (amount > buffer.length)
				throw new IOException("Impossible to seek before the end.");
			// For example, length 10 and amount 3 give position 7. Amount 0 puts the position at
			// the end, so GetRemaining returns 0.
			this.position = buffer.length - amount;
			break;
		}

	}

	/**
	 * Read a single character form the blob
	 * @return the read character
	 * @throws IOException
	 */
	public char ReadChar() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		char	dest;

		// Reads do not check the remaining length. Reading past the end throws
		// ArrayIndexOutOfBoundsException, not IOException. The byte is read unsigned, as
		// WriteChar keeps the low 8 bits.
		dest = (char) (buffer[position] & 0xFF);
		position++;

		return dest;
	}

	/**
	 * Read a single byte from the blob
	 * @return the read byte
	 * @throws IOException
	 */
	public byte ReadByte() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		byte	dest;
		dest = buffer[position];
		position++;

		return dest;
	}

	/**
	 * Read a date from the blob
	 * @return the date
	 * @throws IOException
	 */

	// DATE : 3 octets, the year in the upper bits, then the month (1-12) on 5 bits, then the day on 5 bits
	public Date ReadDate() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		Date		dest;
		// Three bytes, big-endian. Each byte goes through getUnsignedByteValue so that a negative
		// byte does not set high bits when shifted. Bits 10 and up hold the year, bits 5 to 9 the
		// month (1-12), and bits 0 to 4 the day.
		long    date = (getUnsignedByteValue(position) << 16) | (getUnsignedByteValue((position + 1)) << 8) | getUnsignedByteValue((position + 2));
		// java.util.Date counts years from 1900 and months from 0, which is why the field values
		// are offset here.
		dest = new Date((int) (date >> 10) - 1900, ((int) (date >> 5) & 0x1F) - 1, (int) (date & 0x1F));
		position += 3;	// 3 octet

		return dest;
	}

	/**
	 * Write a date into the blob
	 * @param src date to write
	 * @throws IOException
	 */
	public void WriteDate(Date src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 3];  // 3 octet
		// This is the inverse of ReadDate. In 24 bits the year field has 14 bits, so the largest
		// year it can hold is 16383. Month 12 and day 31 fill the low ten bits as 0x180 | 0x1F.
		long    date = ((src.getYear() + 1900) << 10) | ((src.getMonth() + 1) << 5) | src.getDate();

		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		tempbuf[buffer.length] = (byte) (date >>> 16 & 0xFF);
		tempbuf[buffer.length + 1] = (byte) (date >>> 8 & 0xFF);
		tempbuf[buffer.length + 2] = (byte) (date & 0xFF);

		buffer = tempbuf;
	}

	// retourne la valeur de l'octet, SIGNEE, en donnant que la partie positive (tout entre 0 et 255)
	private int getUnsignedByteValue(int position)
	{
		// The result is the byte read as unsigned, for example -1 gives 255 and -128 gives 128.
		return buffer[position] >= 0 ? (int) buffer[position] : 256 - Math.abs(buffer[position]);
	}

	/**
	 * Read a time from the blob
	 * @return the time
	 * @throws IOException
	 */
	public Time ReadTime() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		Time		dest;
		// Two bytes, big-endian, holding the time of day scaled to 0-65535.
		int time = (getUnsignedByteValue(position) << 8) | getUnsignedByteValue((position + 1));
		// For example, 0x8000 (32768) gives 32768 / 65535 * 86400 = 43200.66, which rounds to
		// 43201 seconds. One unit is about 1.32 seconds, so seconds do not always survive a round
		// trip.
		time = Math.round((time / 65535f) * (24 * 60 * 60)); // on converti le time en nombre de seconds dans une journee
		// Built from local hours, minutes and seconds, as WriteTime reads them.
		dest = new Time(time / 3600, time / 60 % 60, time % 60);
		position += 2; // parce que son 2 octet

		return dest;
	}

	/**
	 * Write a time into the blob
	 * @param src time to write
	 * @throws IOException
	 */
	public void WriteTime(Time src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 2];  // 2 octets
		long    time = (src.getHours()) * 60 * 60 + (src.getMinutes()) * 60 + (src.getSeconds());

		// For example, 12:00:00 is 43200 s, and 43200 / 86400 * 65535 = 32767.5, which rounds to
		// 32768. ReadTime turns that back into 43201 s. At 23:59:59 the result is 65534, so it
		// always fits 16 bits.
		time = Math.round((time / (24f * 60 * 60)) * 65535);

		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);

		tempbuf[buffer.length] = (byte) (time >>> 8 & 0xFF);
		tempbuf[buffer.length + 1] = (byte) (time & 0xFF);

		buffer = tempbuf;
	}

	/**
	 * Read a dateTime from the blob
	 * @return the dateTime
	 * @throws IOException
	 */
	public Date ReadDateTime() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		Date		dest;
		// ReadDate moves the position past its 3 bytes before ReadTime reads the next 2. The
		// 5-byte order must match WriteDateTime.
		dest = ReadDate();
		Time time = ReadTime(); // Time n'est qu'un Date, donc il marche super bien les quelque methodes pour les temps
		dest.setHours(time.getHours());
		dest.setMinutes(time.getMinutes());
		dest.setSeconds(time.getSeconds());

		return dest;
	}

	/**
	 * Write a dateTime into the blob
	 * @param src dateTime to write
	 * @throws IOException
	 */
	public void WriteDateTime(Date src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		WriteDate(src);
		WriteTime(new Time(src.getHours(), src.getMinutes(), src.getSeconds()));
	}

	/**
	 * Write a character into the blob
	 * @param src character to write
	 * @throws IOException
	 */
	public void WriteChar(char src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		// Only the low 8 bits of the char are kept.
		tempbuf[buffer.length] = (byte) src;

		buffer = tempbuf;
	}

	/**
	 * Write a byte into the blob
	 * @param src byte to write
	 * @throws IOException
	 */
	public void WriteByte(byte src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		tempbuf[buffer.length] = src;

		buffer = tempbuf;
	}

	/**
	 * Read a short from the blob
	 * @return the read short
	 * @throws IOException
	 */
	public short ReadShort() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		// Big-endian. Only the high byte carries the sign, for example FF FE reads as -2.
		short	dest = (short) ((buffer[position] << 8 & (short) 0xff00) | (buffer[position + 1] & (short) 0xff));
		position += 2;

		return dest;
	}

	/**
	 * Write a short into the blob
	 * @param src short to write
	 * @throws IOException
	 */
	public void WriteShort(short src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 2];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		// The high byte is written first, the order ReadShort expects.
		tempbuf[buffer.length] = (byte) (src >>> 8 & 0xFF);
		tempbuf[buffer.length + 1] = (byte) (src & 0xFF);

		buffer = tempbuf;
	}

	/**
	 * Read an integer from the blob
	 * @return the read integer
	 * @throws IOException
	 */
	public int ReadInt() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		// A byte is sign-extended when promoted, so each shifted byte is masked down to its own 8
		// bits.
		int	dest = ((buffer[position] << 24) & 0xff000000) |
								((buffer[position + 1] << 16) & 0x00ff0000) |
								((buffer[position + 2] << 8) & 0x0000ff00) |
								(buffer[position + 3] & 0x000000ff);

		position += 4;

		return dest;
	}

	/**
	 * Write an integer into the blob
	 * @param src integer to write
	 * @throws IOException
	 */
	public void WriteInt(int src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 4];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		tempbuf[buffer.length] = (byte) (src >>> 24 & 0xFF);
		tempbuf[buffer.length + 1] = (byte) (src >>> 16 & 0xFF);
		tempbuf[buffer.length + 2] = (byte) (src >>> 8 & 0xFF);
		tempbuf[buffer.length + 3] = (byte) (src & 0xFF);

		buffer = tempbuf;
	}

	/**
	 * Read a long from the blob
	 * @return the read long
	 * @throws IOException
	 */
	public long ReadLong() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		// Each byte is cast to long before shifting, so shifts of 32 and more work. The masks
		// remove sign extension.
		long	dest = (((long) buffer[position] << 56) & 0xff00000000000000L) |
									 (((long) buffer[position + 1] << 48) & 0x00ff000000000000L) |
									 (((long) buffer[position + 2] << 40) & 0x0000ff0000000000L) |
									 (((long) buffer[position + 3] << 32) & 0x000000ff00000000L) |
									 (((long) buffer[position + 4] << 24) & 0x00000000ff000000L) |
									 (((long) buffer[position + 5] << 16) & 0x0000000000ff0000L) |
									 (((long) buffer[position + 6] << 8) & 0x000000000000ff00L) |
									 ((long) buffer[position + 7] & 0x00000000000000ffL);

		position += 8;

		return dest;
	}

	/**
	 * Write a long into the blob
	 * @param src long to write
	 * @throws IOException
	 */
	public void WriteLong(long src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]	tempbuf = new byte[buffer.length + 8];

		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);

		tempbuf[buffer.length] = (byte) (src >>> 56 & 0xFF);
		tempbuf[buffer.length + 1] = (byte) (src >>> 48 & 0xFF);
		tempbuf[buffer.length + 2] = (byte) (src >>> 40 & 0xFF);
		tempbuf[buffer.length + 3] = (byte) (src >>> 32 & 0xFF);
		tempbuf[buffer.length + 4] = (byte) (src >>> 24 & 0xFF);
		tempbuf[buffer.length + 5] = (byte) (src >>> 16 & 0xFF);
		tempbuf[buffer.length + 6] = (byte) (src >>> 8 & 0xFF);
		tempbuf[buffer.length + 7] = (byte) (src & 0xFF);

		buffer = tempbuf;
	}

	/**
	 * Read a float from the blob
	 * @return the read float
	 * @throws IOException
	 */
	public float ReadFloat() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		// ca marche apparemment
		float	dest = 0.0f;
		// The value is built as a long so that bit 31, the sign, is not sign-extended and can be
		// tested below.
		long    src32 = (((long) buffer[position + 0] << 24) & 0xff000000L) |
											(((long) buffer[position + 1] << 16) & 0x00ff0000L) |
											(((long) buffer[position + 2] << 8) & 0x0000ff00L) |
											(((long) buffer[position + 3]) & 0x000000ffL);

		// Bits 28 to 30 select how the 28 low bits are split between the integral and fractional
		// parts.
		switch ((byte) (src32 >>> 28 & 0x07L))
		{
		// Selector 0 is not in the floatPack comment. It means all 28 bits are integral, with no
		// fraction.
		case 0x00:
			dest = (0xFFFFFFFL & src32);
			break;
		case 0x01:
			// Each fraction is divided by the all-ones value of its width, mirroring the
			// multiplier in floatPack.
			dest = ((0xFFFFFF0L & src32) >>> 4) + (0xFL & src32) / (float) 0xF;
			break;
		case 0x02:
			dest = ((0xFFFFF00L & src32) >>> 8) + (0xFFL & src32) / (float) 0xFF;
			break;
		case 0x03:
			dest = ((0xFFFF000L & src32) >>> 12) + (0xFFFL & src32) / (float) 0xFFF;
			break;
		case 0x04:
			dest = ((0xFFF0000L & src32) >>> 16) + (0xFFFFL & src32) / (float) 0xFFFF;
			break;
		case 0x05:
			dest = ((0xFF00000L & src32) >>> 20) + (0xFFFFFL & src32) / (float) 0xFFFFF;
			break;
		case 0x06:
			// For example, 0x61800000 gives integral 1 plus 0x800000 / 0xFFFFFF, which is 1.5 as a
			// float.
			dest = ((0xF000000L & src32) >>> 24) + (0xFFFFFFL & src32) / (float) 0xFFFFFF;
			break;
		case 0x07:
			dest = (0xFFFFFFFL & src32) / (float) 0xFFFFFFF;
			break;
		}

		// handle sign
		if ((src32 & 0x80000000L) != 0)
			dest *= -1.0f;

		position += 4;
		return dest;
	}

	/**
	 * Compress a float into 4 bytes (32 bits).<br>
	 * The highest bit holds the sign. The next three bits tell how the remaining 28 bits
	 * are split between the integral part and the fractional part:<br>
	 * 7 : no integral part, 28 bits of fraction<br>
	 * 6 : 4 bits of integral part, 24 bits of fraction<br>
	 * 5 : 8 bits of integral part, 20 bits of fraction<br>
	 * 4 : 12 bits of integral part, 16 bits of fraction<br>
	 * 3 : 16 bits of integral part, 12 bits of fraction<br>
	 * 2 : 20 bits of integral part, 8 bits of fraction<br>
	 * 1 : 24 bits of integral part, 4 bits of fraction<br>
	 * <br>
	 * The fractional part is scaled to the largest value its bits can hold, rounded to the nearest integer.<br>
	 * @param src the float to be compressed
	 * @return the package
	 */
	public static byte[] floatPack(float src)
	{
		byte[]	dest = new byte[4];
		// The cast truncates toward zero, so fPart has the sign of src and a magnitude below 1.
		// The sign is stored only in bit 31.
		double iPart = (int) src;
		double fPart = src - iPart;
		int integral = intAbsolute((int) iPart);
		int result;

		// -0.0f does not compare below 0.0, so it packs with the sign bit clear.
		if (src < 0.0)
			result = 0x80000000;
		else
			result = 0;

		// for integral part
		if (integral == 0)
		{
			// pour 9 decimales maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x10000000 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			// Because the multiplier is 2^n - 1, the rounded fraction never exceeds its field. It
			// therefore cannot carry into the integral or selector bits.
			result |= 0x70000000 | fractional;
		}
		else if (integral <= 15)
		{
			// pour 6 decimales maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x1000000 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			// For example, 1.5 gives integral 1 and fraction 0.5 * 0xFFFFFF = 8388607.5, which
			// rounds half up to 0x800000. The result is 0x61800000, or 0xE1800000 for -1.5.
			result |= 0x60000000 | integral << 24 | fractional;
		}
		else if (integral <= 255)
		{
			// pour 5 decimales maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x100000 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			result |= 0x50000000 | integral << 20 | fractional;
		}
		else if (integral <= 4095)
		{
			// pour 4 decimales maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x10000 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			result |= 0x40000000 | integral << 16 | fractional;
		}
		else if (integral <= 65535)
		{
			// pour 3 decimales maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x1000 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			result |= 0x30000000 | integral << 12 | fractional;
		}
		else if (integral <= 1048575)
		{
			// pour 2 decimales maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x100 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			result |= 0x20000000 | integral << 8 | fractional;
		}
		else if (integral <= 16777215)
		{
			// pour 1 decimale maximum
			BigDecimal rounded = new BigDecimal(String.valueOf(fPart * (0x10 - 1))); // ici ca marche pas malgre setScale(), a cause du fPart * (0xFFFFFFFL), ca n'arrive pas a gere les arrondis. Du coup on utilise un BigDecimal. Ca prend un peu de memoire mais au moins ca arrondi proprement.
			rounded = rounded.setScale(0, BigDecimal.ROUND_HALF_UP);
			int fractional = intAbsolute(rounded.intValue());
			result |= 0x10000000 | integral << 4 | fractional;
		}
		else if (integral <= 268435455)
		{
			// pour aucune decimale
			result |= integral;
		}

		// Big-endian, the order ReadFloat expects.
		dest[0] = (byte) (result >>> 24 & 0xFF);
		dest[1] = (byte) (result >>> 16 & 0xFF);
		dest[2] = (byte) (result >>> 8 & 0xFF);
		dest[3] = (byte) (result & 0xFF);

		return dest;
	}

	/**
	 * A float always takes exactly 4 bytes, as built by floatPack.
	 */
	public void WriteFloat(float src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		byte[]srcBuf = floatPack(src);

		byte[]	tempbuf = new byte[buffer.length + 4];
		System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
		System.arraycopy(srcBuf, 0, tempbuf, buffer.length, 4);
		buffer = tempbuf;
	}

	/**
	 * Read a binary from the blob
	 * @return the read binary
	 * @throws IOException
	 */
	public byte[] ReadBinary() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		byte[]	dest = null;

		// The length header's leading bits pick its size. 1xxxxxxx holds a 7-bit length in 1 byte,
		// 01xxxxxx a 14-bit length in 2 bytes, and 001xxxxx a 29-bit length in 4 bytes.
		if ((buffer[position] & 0x80) != 0)
		{
			// size coded on 1 byte
			int size = buffer[position] & 0x7F;
			// The size is checked before any array is allocated, so a corrupt header throws
			// IOException instead of allocating or copying beyond the data.
			checkBinarySize(1, size);

			// A zero-length field in the 1-byte form returns null, not an empty array.
			if (size > 0)
			{
				dest = new byte[size];
				System.arraycopy(buffer, position + 1, dest, 0, size);
			}

			position += size + 1;
		}
		else if ((buffer[position] & 0x40) != 0)
		{
			// size coded on 2 bytes
			int size = ((buffer[position] & 0x3F) << 8 & 0x0000ff00) | (buffer[position + 1] & 0x000000ff);
			checkBinarySize(2, size);
			dest = new byte[size];
			System.arraycopy(buffer, position + 2, dest, 0, size);
			position += size + 2;
		}
		else if ((buffer[position] & 0x20) != 0)
		{
			// size coded on 4 bytes
			int size = ((buffer[position] & 0x1F) << 24 & 0xff000000) | (buffer[position + 1] << 16 & 0x00ff0000) | (buffer[position + 2] << 8 & 0x0000ff00) | (buffer[position + 3] & 0x000000ff);

			checkBinarySize(4, size);
			dest = new byte[size];
			System.arraycopy(buffer, position + 4, dest, 0, size);
			position += size + 4;
		}
		else
			// java ne supporte que les arrays de 32 bits (taille negative incluse)
			Log.e(TAG, "Android does not support arrays bigger than 4G.");

		// If no header bit matches, the method returns null and the position does not move.
		return dest;
	}

	// verifie que la taille annoncee tient dans les octets restants du blob
	private void checkBinarySize(int headerLength, int size) throws IOException
	{
		// The header plus the payload must fit in what remains. For example, length 10, position 4
		// and a 1-byte header allow a size of up to 5.
		if (size < 0 || size > buffer.length - position - headerLength)
			throw new IOException("Binary size exceeds the blob data.");
	}

	/**
	 * Write a binary into the blob
	 * @param src binary to write
	 * @throws IOException
	 */
	public void WriteBinary(byte[] src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		int size = src.length;
		byte[] tempbuf;
		// Lengths 0-126 use 1 header byte, 127-16382 use 2 and 16383-536870910 use 4. A null src
		// throws NullPointerException.
		if (size < 127)
		{
			// coded on 1 byte
			tempbuf = new byte[buffer.length + 1 + size];
			System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
			// For example, 5 bytes get the header 0x85.
			tempbuf[buffer.length] = (byte) ((size & 0x0FF) | 0x80);
			if (size > 0)
				System.arraycopy(src, 0, tempbuf, buffer.length + 1, size);
			buffer = tempbuf;
		}
		else if (size < 16383)
		{
			// coded on 2 bytes
			tempbuf = new byte[buffer.length + 2 + size];
			System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
			// For example, 300 bytes get the header 0x41 0x2C.
			tempbuf[buffer.length] = (byte) ((size >>> 8 & 0xFF) | 0x40);
			tempbuf[buffer.length + 1] = (byte) (size & 0xFF);
			System.arraycopy(src, 0, tempbuf, buffer.length + 2, size);
			buffer = tempbuf;
		}
		else if (size < 536870911)
		{
			// coded on 4 bytes
			tempbuf = new byte[buffer.length + 4 + size];
			System.arraycopy(buffer, 0, tempbuf, 0, buffer.length);
			// The 4-byte form stores bits 24 to 28 of the length below the 0x20 marker.
			tempbuf[buffer.length] = (byte) ((size >>> 24 & 0xFF) | 0x20);
			tempbuf[buffer.length + 1] = (byte) (size >>> 16 & 0xFF);
			tempbuf[buffer.length + 2] = (byte) (size >>> 8 & 0xFF);
			tempbuf[buffer.length + 3] = (byte) (size & 0xFF);
			System.arraycopy(src, 0, tempbuf, buffer.length + 4, size);
			buffer = tempbuf;
		}
		else
			// java ne supporte que les arrays de 32 bits (taille negative incluse)
			Log.e(TAG, "Android does not support arrays bigger than 4G.");
	}

	/**
	 * Extract an UTF-8 string from the blob.
	 * @return the extracted string
	 * @throws IOException
	 */
	public String StringUnpack() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		String	dest;
		byte[]	utf8 = ReadBinary();
		// ReadBinary gives null for an empty field, and this maps it to "".
		if (utf8 != null)
			dest = new String(utf8, "UTF-8");
		else
			dest = new String("");

		return dest;
	}

	/**
	 * Pack an UTF-8 string into the blob.
	 * @param src the string to pack
	 * @throws IOException
	 */
	public void StringPack(String src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		// An empty string is written as the single header byte 0x80.
		byte[]	utf8 = src.getBytes("UTF-8");
		WriteBinary(utf8);
	}

	/**
	 * Extract an Ansi string from the blob.
	 * @return the extracted string
	 * @throws IOException
	 */
	public String AnsiStringUnpack() throws IOException
	{
		if (mode != A3S_BLOB_READ_ONLY)
			throw new IOException("This blob can not be read");

		String	dest;
		byte[]	ansi = ReadBinary();
		if (ansi != null)
			dest = new String(ansi, "US-ASCII");
		else
			dest = new String("");

		return dest;
	}

	/**
	 * Pack an Ansi string into the blob.
	 * @param src the string to pack
	 * @throws IOException
	 */
	public void AnsiStringPack(String src) throws IOException
	{
		if (mode != A3S_BLOB_WRITE_ONLY)
			throw new IOException("This blob can not be written");

		// Characters outside US-ASCII are replaced by the charset's replacement byte '?'.
		byte[]	utf8 = src.getBytes("US-ASCII");
		WriteBinary(utf8);
	}

	/**
	 * Integer absolute value
	 * @param value
	 * @return the absolute value
	 */
	public static final int intAbsolute(int value)
	{
		// The int is promoted to double for the comparison, which gives the same result as
		// comparing with 0.
		return (value <= 0.0) ? value * -1 : value;
	}
}
