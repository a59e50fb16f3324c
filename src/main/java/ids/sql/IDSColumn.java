/*
 * Holds one result column's metadata and value as public fields, with flag constants and two
 * accessors that unpack the packed dwFlags word.
 */
package ids.sql;

import java.sql.Types;

// Result column descriptor

public class IDSColumn 
{
	public short fSqlType;
	public short ibScale;
	public int   cbColDef;
	public short fNullable;

	public String szColName;
	public String szValue;
	public byte   binary[];
	public int     dwFlags;
	public int     fDispSize;
	public String szLabel;
	public String szTable;
	public String szSchema;
	public String szCatalog;
	public String szColType;

	/**
	 * The single-bit values all fit below bit 4, the lowest bit used by the two shifted fields.
	 */
	public static final int autoIncrement = 0x01;
	public static final int caseSensitive = 0x02;
	public static final int currency      = 0x04;
	public static final int signed        = 0x08;
	public static final int readOnly          = 0;
	public static final int definitelyWritable = 1;
	public static final int writable   = 2;
	public static final int unsearchable = 0;
	public static final int likeOnly     = 1;
	public static final int allExceptLike = 2; 

	protected static final int shiftReadWrite = 4;
	protected static final int shiftSearch    = 6;
	protected static final int maskReadWrite  = 3;
	protected static final int maskSearch     = 3;

	protected boolean isBinary()
	{
		switch (fSqlType) {
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return true;
		default:
			return false;
		}
	}

	// Searchability bits of dwFlags
	public int searchability()
	{
		// For example, dwFlags 0x9A gives (0x9A >> 6) & 3 = 2, allExceptLike, and (0x9A >> 4) & 3
		// = 1, definitelyWritable.
		return (dwFlags >> shiftSearch) & maskSearch;
	}

	// Read/write bits of dwFlags
	public int writability()
	{
		return (dwFlags >> shiftReadWrite) & maskReadWrite;
	}
}
