/*
 * Breaks text into lines that fit a pixel width for a Paint, then reports their total height. wrap
 * appends its result to wrapped, which measureHeight reads.
 */
package es.syvivex.wificomm;

import android.graphics.Paint;

public final class TextWrapper
{
	String text,wrapped;

	public TextWrapper(String in)
	{
		wrapped = "";
		text = in;
	}

	public final String wrap(int width, Paint paint)
	{
		String[] words = text.split(" ");

		String sampleText = "";

		for (int ite = 0;ite <= words.length-1;ite++)
		{
			// Current line with the next word appended
			String candidate = sampleText + words[ite] + " ";

			// A token that is exactly "\n", with spaces on both sides, flushes the current line;
			// the empty candidate then measures 0, so the next word starts a fresh line.
			if (words[ite].equals("\n"))
			{
				wrapped += sampleText + words[ite];
				candidate = "";
			}

			if (paint.measureText(candidate) < width)
			{
				if (ite < words.length -1)
				{
					sampleText = candidate;
				}
				else
				{
					wrapped += candidate;
					sampleText = candidate;
				}
			}

			// Suppose each "x " is 20 px wide and width is 50. Then "a b c" gives "a b \nc",
			// because "a b c " measures 60.
			if (paint.measureText(candidate) >= width)
			{
				if (ite < words.length -1)
				{
					wrapped += sampleText + "\n";
					sampleText = words[ite] + " ";
				}
				else
				{
					wrapped +=  sampleText + "\n" + words[ite];
				}
			}
		}

		return wrapped;
	}

	public final int measureHeight(Paint paint)
	{
		if (!wrapped.equals(""))
		{
			String[] in = wrapped.split("\n");
			// ascent is negative, so each line's height is descent minus ascent: 3 lines with
			// ascent -20 and descent 5 give 75.
			return (int)(in.length*(-paint.ascent() + paint.descent()));
		}
		else
		{
			return 0;
		}
	}

	public static int lineHeight(Paint paint)
	{
		return (int)(-paint.ascent() + paint.descent());
	}
}
