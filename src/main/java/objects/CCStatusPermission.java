/*
 * A timed status prompt; its progress is the time since startTime as a share of duration.
 */
package objects;

import managers.blocks.CompletionBlock;

import shared.CCTime;

public class CCStatusPermission
{
	public double startTime, duration;
	public String title;
	public CompletionBlock completionBlock;

	private double progress;

	public CCStatusPermission(String title_,
							  double duration_,
							  CompletionBlock completionBlock_)
	{
		title = title_;
		duration = duration_;

		completionBlock = completionBlock_;
	}

	public double getProgress()
	{
		/// Startup state
		if (startTime == 0)
		{
			return 0;
		}

		// Not clamped, e.g. 3 seconds after start with duration 6 gives 0.5, and the value keeps
		// growing past 1 after duration ends.
		return (CCTime.kSystemTime()-startTime)/duration;
	}
}
