package fennevio.apps.undelete.storage.base;

/**
 * Error codes enum.
 *
 */
public enum RecoveryStatus
{
	/**
	 * Successful.
	 */
	Success(0),
	/**
	 * Generic error.
	 */
	GenericError(1),
	/**
	 * Incompatible recover.
	 */
	IncompatRecover(2),
	/**
	 * Bitmap read error.
	 */
	BitmapReadError(3),
	/**
	 * No journal.
	 */
	NoJournal(4),
	/**
	 * Failed read journal inode.
	 */
	FailedReadJournalInode(5),
	/**
	 * Failed map journal.
	 */
	FailedMapJournal(6),
	/**
	 * Failed read journal.
	 */
	FailedReadJournal(7),
	/**
	 * No journal for node.
	 */
	NoJournalForNode(8),
	/**
	 * No data found.
	 */
	NoDataFound(9),
	/**
	 * Space reallocated.
	 */
	SpaceReallocated(10),
	/**
	 * Restore failed.
	 */
	RestoreFailed(11);

	/**
	 * The code.
	 */
	private final int code;

	/**
	 * Instantiates a new Recovery status.
	 *
	 * @param code the code
	 */
	RecoveryStatus(final int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * From code to recovery status
	 *
	 * @param code the code
	 * @return the recovery status
	 */
	public static RecoveryStatus fromCode(final int code)
	{
		// Linear search over the constants; codes are unique, so the first match is the only one.
		for(final RecoveryStatus status: values())
		{
			if (status.code == code) return status;
		}

		// Unknown codes map to GenericError, so callers never get null.
		return RecoveryStatus.GenericError;
	}
}
