/*
 * Passes control to one subcommand's main according to the first argument, matched
 * case-insensitively, and returns. "help", an unknown word or an empty argument list instead fall
 * through to the usage text at the end.
 */
package egor.mastodon;

import egor.core.Concentrator;

import java.util.Arrays;

public class Hahabimbi {

	public static void main(String[] args) {
		if (args.length >= 1) {
			switch (args[0].toLowerCase()) {
			case "help":
				break;
			case "concentrator":
				// copyOfRange(args, 1, length) drops the command word, so for ["toot", "-f", "x"]
				// the subcommand receives ["-f", "x"].
				Concentrator.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "register":
				Register.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "toot":
				Toot.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "vacuum":
				GarbageCollector.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			case "media":
				Media.main(Arrays.copyOfRange(args, 1, args.length));
				return;
			default:
				System.out.printf("ERR: unknown command %s%n%n", args[0]);
				break;
			}
		}
		System.out.printf("%s supported commands%n%n" +
						"help           This help page%n" +
						"concentrator   Fetch RSS%n" +
						"register       Register this application to Mastodon instance%n" +
						"toot           Upload your posts%n" +
						"vacuum         Garbage collector%n" +
						"media          Media uploader%n%n%n", Hahabimbi.class.getName());
	}
}
