/*
 * Plain holder for what a status entry shows: icon, titles, progress and display flags, plus the
 * block to run for its action.
 */
package objects;

import objects.blocks.CCStatusItemBlock;

import resource.DrawableNames;

public class CCStatusItem
{
	public DrawableNames icon;
	public CCStatusItemBlock actionBlock;
	public String cancelTitle;
	public String title;
	public boolean shouldDelete, passive, indeterminate;
	public double progress;
}
