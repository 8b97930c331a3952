/*
 * Represents one status effect on a battle unit, plus static helpers that act on a unit's list of
 * them. Each instance is built from the binary resource /text/State/<id> and remembers the round
 * it was granted in. applyStates removes and adds entries in a BattleUnit's items Vector,
 * recursing through each new state's own remove and add lists. expireStates later drops entries by
 * minimum duration and a chance roll, and the other helpers scan the same Vector to total health
 * changes, test flags and multiply percentage rates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

public final class GameState {
	public static Class stateClass;
	public int grantedRound;//付与されたラウンド
	public int sourceId;//id
	public boolean flagA;
	public byte kindByte;//変化種別 (0:割合, 1:固定値)
	public int valueC;//変化の大きさ
	public boolean flagB;
	public boolean flagC;
	public boolean flagD;
	public int targetId;
	public int durationE;//最低継続ターン
	public int chanceF;//解除確率
	public int stepG;
	public int stepH;
	public int rateI;
	public int rateJ;
	public int rateK;
	public int rateL;
	public int rateM;
	public int rateN;
	public int rateO;
	public int rateP;
	public int rateQ;
	public int rateR;
	public int rateS;
	public int rateT;
	public int rateU;
	public int[] effectIds;//付与するステート
	public byte[] effectChances;//付与確率
	public int[] extraIds;//解除するステート
	public byte[] extraChances;//解除確率

	/**
	 * Fields are read in the exact order of the resource layout; the leading string and one
	 * boolean are read and discarded to keep the stream aligned. An IOException stops reading
	 * silently, leaving later fields at 0, false or null. Each list count is a signed byte, and a
	 * count of 0 or less leaves both arrays null.
	 */
	private GameState(int sourceId, int grantedRound) {
		Class cls;
		// The class is cached and used only to locate the resource
		// stream.
		if(GameState.stateClass == null) {
			cls = GameState.class;
			GameState.stateClass = cls;
	   } else {
			cls = GameState.stateClass;
	   }

	   InputStream is = MIDletBridge.getResourceAsStream(cls, "/text/State/" + sourceId);
	   DataInputStream dis = new DataInputStream(is);
	   try {
			this.grantedRound = grantedRound;
			this.sourceId = sourceId;
			dis.readUTF();
			this.flagA = dis.readBoolean();
			this.kindByte = dis.readByte();
			this.valueC = dis.readShort();
			this.flagB = dis.readBoolean();
			this.flagC = dis.readBoolean();
			dis.readBoolean();
			this.targetId = dis.readByte();
			this.durationE = dis.readByte();
			this.chanceF = dis.readByte();
			this.stepG = dis.readByte();
			this.stepH = dis.readByte();
			this.flagD = dis.readBoolean();
			this.rateI = dis.readShort();
			this.rateJ = dis.readShort();
			this.rateK = dis.readShort();
			this.rateL = dis.readShort();
			this.rateM = dis.readShort();
			this.rateN = dis.readShort();
			this.rateO = dis.readShort();
			this.rateP = dis.readShort();
			this.rateQ = dis.readShort();
			this.rateR = dis.readShort();
			this.rateS = dis.readShort();
			this.rateT = dis.readShort();
			this.rateU = dis.readShort();
			byte b = dis.readByte();
			if(b > 0) {
		      this.effectIds = new int[b];
		      this.effectChances = new byte[b];

		      for(int i = 0; i < b; ++i) {
		        this.effectIds[i] = dis.readInt();
		        this.effectChances[i] = dis.readByte();
		      }
		   }
			
			b = dis.readByte();
			if(b > 0) {
				this.extraIds = new int[b];
				this.extraChances = new byte[b];

		      for(int j = 0; j < b; ++j) {
		        this.extraIds[j] = dis.readInt();
		        this.extraChances[j] = dis.readByte();
		      }
		   }
	   }catch (IOException readError) {
	   } finally {
	      try {
	     		dis.close();
	  		} catch (IOException closeError) {
	  		}
	   }
	}

	/**
	 * For each state with flagA, kindByte 0 changes stats.points by valueC percent of max health
	 * and 1 by valueC itself; other kinds add nothing. Returns the negated total: max health 200
	 * and valueC -10 add -20 to points and return 20. Integer division truncates, so 3% of 50 is
	 * 1.
	 */
	public static int sumEffects(BattleUnit vector) {
	   int i = 0;
	   int k = vector.items.size();
	   if(vector.items != null && k > 0) for (int j = 0; j < k; ++j) {
	      GameState gameState = (GameState)vector.items.elementAt(j);
	      if(gameState.flagA) {
	         int incDelta = 0;
	         switch(gameState.kindByte) {
	         case 0:
	            incDelta = vector.getMaxHealth();
	            incDelta = gameState.valueC * incDelta / 100;
	            vector.stats.points = vector.stats.points + incDelta;
	            break;
	         case 1:
	            incDelta = gameState.valueC;
	            vector.stats.points = vector.stats.points + gameState.valueC;
	            break;
	      }

	        i += incDelta;
	      }
	   }
	   return -i;
	}
	
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError.
	 */
	private static Class classForName(String s1)
	{
		try
		{
			return Class.forName(s1);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Removal runs before addition. Each chance is rolled as (nextInt >>> 16) % 100 + 1, a value
	 * from 1 to 100, and passes when it is at most the listed percentage; a null chance array
	 * always passes.
	 */
	public static void applyStates(BattleUnit vector, int[] deltaIds, byte[] deltaValues, int[] deltaTypes, byte[] deltaTargets) {
		int round = BattleScreen.instance.roundCount;
		int i;
		int k;
		if(deltaIds != null) {
			k = deltaIds.length;
			for(i = 0; i < k; ++i) {
				int l = vector.items.size();
				// An empty list ends the whole removal pass.
				if(l == 0) {
					break;
				}
				if(deltaValues == null || (ScreenLayout.random.nextInt() >>> 16) % 100 + 1 <= deltaValues[i]) {
					for(int idx = 0; idx < l; ++idx) {
						GameState state = (GameState)vector.items.elementAt(idx);
						if(state.sourceId == deltaIds[i]) {
							// Only the first state with a matching sourceId is removed per listed
							// id.
							vector.items.removeElementAt(idx);
							break;
						}
					}
				}
			}
		}

		if(deltaTypes != null) {
			k = deltaTypes.length;
			for(i = 0; i < k; ++i) {
				if(deltaTargets == null || (ScreenLayout.random.nextInt() >>> 16) % 100 + 1 <= deltaTargets[i]) {
					int count = vector.items.size();
					boolean shouldAdd;
					if(count == 0) {
						shouldAdd = true;
					} else {
						shouldAdd = true;
						for(int j = 0; j < count; ++j) {
							// A state already present is neither stacked nor refreshed.
							if(((GameState)vector.items.elementAt(j)).sourceId == deltaTypes[i]) {
								shouldAdd = false;
								break;
							}
						}
					}

					// 無効化されているステートは付与しない
					if(shouldAdd && vector.stats.tagIds != null) {
						int tagCount = vector.stats.tagIds.length;

						for(int j = 0; j < tagCount; ++j) {
							if(vector.stats.tagIds[j] == deltaTypes[i]) {
								BattleEngine.stateResisted = true;
								shouldAdd = false;
								break;
							}
						}
					}

					if(shouldAdd) {
						// The new state is added before recursing, so its own add list cannot add
						// the same id again.
						GameState newState = new GameState(deltaTypes[i], round);
						vector.items.addElement(newState);
						GameState.applyStates(vector, newState.extraIds, newState.extraChances, newState.effectIds, newState.effectChances);
					}
				}
			}
		}

	}

	public static void expireStates(Vector vector, int round) {
	   if(vector != null && vector.size() > 0) {
	      for(int i = 0; i < vector.size(); ++i) {
	         GameState state = (GameState)vector.elementAt(i);
	         // Eligible once durationE rounds have passed since grantedRound (granted in round 3
	         // with durationE 2: from round 5), then removed only if the roll is at most chanceF.
	         if(round - state.grantedRound >= state.durationE && (ScreenLayout.random.nextInt() >>> 16) % 100 + 1 <= state.chanceF) {
	            vector.removeElementAt(i);
	            // Stays on the same index, since removal shifts the next element into it.
	            --i;
	         }
	      }
	   }
	}

	/**
	 * True if any state has flagB; a null or empty Vector gives false.
	 */
	public static boolean hasFlagB(Vector vector) {
	   boolean result = false;
	   if(vector != null && vector.size() > 0) {
		   for(int i=0; i<vector.size(); i++) {
			   GameState newState = (GameState)vector.elementAt(i);
			   if(newState.flagB)
				   return true;
		   }
	   }
	   return result;
	}

	/**
	 * Matches on targetId.
	 */
	public static boolean hasStateId(Vector vector, int stateId) {
	   boolean result = false;
	   if(vector != null && vector.size() > 0) {
		   for(int i=0; i<vector.size(); i++) {
			   GameState newState = (GameState)vector.elementAt(i);
			   if(newState.targetId == stateId)
				   return true;
		   }
	   }
	   return result;
	}

	/**
	 * Multiplies 13 percentage rates across all states, starting each at 100 and truncating: rateI
	 * values 150 then 50 give 150, then 75. Each step is floored at 1, so a rate of 0 yields 1 and
	 * later factors work from there. A null or empty Vector gives all 100.
	 */
	public static int[] combinedRates(Vector vector) {
	   int rateI = 100;
	   int rateJ = 100;
	   int rateK = 100;
	   int rateL = 100;
	   int rateM = 100;
	   int rateN = 100;
	   int rateO = 100;
	   int rateP = 100;
	   int rateQ = 100;
	   int rateR = 100;
	   int rateS = 100;
	   int rateT = 100;
	   int rateU = 100;
	   if(vector != null && vector.size() > 0) {
		   rateI = 100;
	      rateJ = 100;
	      rateK = 100;
	      rateL = 100;
	      rateM = 100;
	      rateN = 100;
	      rateO = 100;
	      rateP = 100;
	      rateQ = 100;
	      rateR = 100;
	      rateS = 100;
	      rateT = 100;
	      rateU = 100;

	      for(int i = 0; i < vector.size(); ++i) {
	         GameState newState = (GameState)vector.elementAt(i);
	         rateI = Math.max(rateI * newState.rateI / 100, 1);
	         rateJ = Math.max(rateJ * newState.rateJ / 100, 1);
	         rateK = Math.max(rateK * newState.rateK / 100, 1);
	         rateL = Math.max(rateL * newState.rateL / 100, 1);
	         rateM = Math.max(rateM * newState.rateM / 100, 1);
	         rateN = Math.max(rateN * newState.rateN / 100, 1);
	         rateO = Math.max(rateO * newState.rateO / 100, 1);
	         rateP = Math.max(rateP * newState.rateP / 100, 1);
	         rateQ = Math.max(rateQ * newState.rateQ / 100, 1);
	         rateR = Math.max(rateR * newState.rateR / 100, 1);
	         rateS = Math.max(rateS * newState.rateS / 100, 1);
	         rateT = Math.max(rateT * newState.rateT / 100, 1);
	         rateU = Math.max(rateU * newState.rateU / 100, 1);
	      }
	   }

	   return new int[] {rateI, rateJ, rateK, rateL, rateM, rateN, rateO, rateP, rateQ, rateR, rateS, rateT, rateU};
	}

	public static boolean hasFlagC(Vector vector) {
	   boolean result = false;
	   if(vector != null && vector.size() > 0) {
		   for(int i=0; i<vector.size(); i++) {
			   GameState newState = (GameState)vector.elementAt(i);
			   if(newState.flagC)
				   return true;
		   }
	   }
	   return result;
	}

	public static boolean hasFlagD(Vector vector) {
	   boolean result = false;
	   if(vector != null && vector.size() > 0) {
		   for(int i=0; i<vector.size(); i++) {
			   GameState newState = (GameState)vector.elementAt(i);
			   if(newState.flagD)
				   return true;
		   }
	   }
	   return result;
	}
}
