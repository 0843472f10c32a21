// Stand-in for RoyaleEconomy's active boosters: only the Booster value type.
package me.qKing12.RoyaleEconomy.Boosters;

public class BoostersActive {

	public static class Booster {

		public double percent;

		public Booster(double percent) {
			this.percent = percent;
		}
	}
}
