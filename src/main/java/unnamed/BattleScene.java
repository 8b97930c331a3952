/*
 * Runs one configured battle event at a time against the active BattleScreen. A caller builds a
 * BattleScene with an action type, fills in the public parameter fields, then calls the method for
 * the effect it wants. The methods change ally or enemy BattleUnits, party Hero data, the
 * background layer, the turn order or the music player. Many of them draw straight to the screen's
 * graphics and flush the canvas themselves. Animations, text boxes and music fades run as blocking
 * loops with Thread.sleep, so each call returns only once its effect has finished. Ally targets
 * are picked by matching stats.level against actorId and enemy targets by selectedIndex, unless
 * applyToAll is set.
 */
package unnamed;

import current.RPGMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * Instance fields are parameters read by the effect methods; only the fields a given method reads
 * need to be set before calling it.
 */
public final class BattleScene {
    
	/**
	 * Static, so it sets the line width for the showText of every instance.
	 */
	public static int charsPerLine=8;
	
    public BattleScreen game;
    public int actionType;
    
    public int step=0; //amount added or removed per change
    public boolean allowZero=false; //lets adjustValue drop a value to 0 or below
    public int equipSlot=0; //equipment slot
    public int equipId=0; //equipment id placed in that slot
    public boolean directRun=false; //run this action at once, ahead of the turn order
    
    public boolean applyToAll=true; //or only the selected one
    public boolean increase=true; //or decrease
    public byte statMode=0; //which stat changeStats/changeSelectedStats modifies
    
    public int replacementId=0; 
    public String entryName; //entry added to or removed from the hero's list
    
    /**
     * Compared with stats.level of ally units, or with Hero.level in changeStats, and passed to
     * partyManager.findById, so it picks out a hero rather than a level.
     */
    public int actorId=0;
    public boolean fadeIn=false;
    public int targetMode=0; //0=ally,1=enemy
    /**
     * Read only by applyAction.
     */
    public int targetIndex; // -1=random target
    /**
     * Written to the unit's rank by applyAction; 0 selects a basic attack, 1 the skill in skillId,
     * and any other value changes only the rank.
     */
    public byte newState=0;
    public int skillId=0;
    /**
     * Overwritten by applyAction; in ally mode it keeps its previous value when no ally matches
     * actorId.
     */
    public int targetSlot; //index of the unit applyAction works on
    
    public String spriteImage;
    public int spriteX=0,spriteY=0;
    /**
     * Enemy index used by the single-target enemy methods, transformEnemy, revealSprite and the
     * enemy mode of applyAction; in the loop-based methods a value outside the array matches no
     * unit.
     */
    public int selectedIndex=0;
    public int frameCount=0;
    public long frameDelay=33;
    /**
     * Optional; when null the sprite keeps its own frame order.
     */
    public int[] frameSequence;
    /**
     * Screen position where playAnimation places its sprite.
     */
    public int posX=ScreenLayout.offsetX,posY=ScreenLayout.offsetY;
    public int spriteType=0;//unit data index
    
    public long shakeDelay=33; //frame delay of shakeBackground
    public int shakeSteps=5; //len of shakeBackground
    
    public boolean repeat=false;
    public boolean enabled=true;
    public boolean musicMuted=false;
    public String layerImage; //image the title layer is replaced with
    public int moveStep=5; //shaking distance of shakeBackground
    public String musicName; //file name
    public boolean fadeOutFirst=false; //fade out the current track first
    public int stateId; //state id
    public String text;
    
    /**
     * Captures BattleScreen.instance once, so instance methods keep working on that screen even if
     * the static instance is later replaced, while the static methods read BattleScreen.instance
     * on every call.
     */
    public BattleScene(int actionType) {
        this.actionType = actionType;
        this.game=BattleScreen.instance;
    }
    /**
     * Static so it can be called without building an event object.
     */
    public static void blockEscape() {
    	BattleScreen.instance.escapeBlocked=true;
    }
    public static void hideSprite(int _index) {	
    	// Indexes at or beyond enemyCount are ignored.
    	if(_index < BattleScreen.instance.enemyCount) {
    		BattleScreen.instance.enemyUnits[_index].sprite.setVisible(false);
    	}
    }
    /**
     * Adds _delta to points and floors the result at 1 unless allowZero is set; e.g. points 5 and
     * delta -10 give -5, stored as 1 without allowZero or as -5 with it. There is no upper bound
     * here.
     */
    private void adjustValue(final BattleUnit _target,int _delta) {
    	int newValue=_target.stats.points+_delta;
    	// A unit already at 0 points is left unchanged, so a positive delta cannot bring it back.
    	if(_target.stats.points!=0) {
	    	if(newValue<=0&&!allowZero)
	    		newValue=1;
	    	_target.stats.points=newValue;
	    	_target.updateState();
    	}
    }
	/**
	 * Blocks until every line in _messages has been confirmed, drawing the current line each pass
	 * and returning once the index reaches the vector's size.
	 */
	private void showMessageLines(Vector _messages) {
		//set coordinate
		int i=0,x=ScreenLayout.cornerPoints[4],y=ScreenLayout.cornerPoints[5],_x=ScreenLayout.cornerPoints[6],_y=ScreenLayout.cornerPoints[7];		
		Image forwardCaret=null;
		try {
			//keep caret image
			forwardCaret=Image.createImage("/images/speak_wait.png");
		} catch (Exception e) {
			System.err.println("err!!");
			e.printStackTrace();	
		}
		// Because the timer starts at entry, confirm presses in the first 500 ms are ignored.
		long lastInput=System.currentTimeMillis();		
		long rightNow=0;
		int caretOffset=0; //makes the caret bob up and down
		boolean stopDialogueEffect=false;
		//show one line at a time until the last one is confirmed
		while(!stopDialogueEffect) {
			game.drawMessageBox();
			game.graphics.setColor(0xFFFFFF); //set color
			game.graphics.drawString((String)_messages.elementAt(i),x,y,Graphics.TOP|Graphics.LEFT);
			//draw caret image
			game.graphics.drawImage(forwardCaret,_x,(caretOffset!=0)?_y:(_y-2),Graphics.TOP|Graphics.HCENTER);
			game.canvas.flushGraphics();
			// The whole key state must equal FIRE_PRESSED or -6, so fire pressed together with
			// another key does not advance the text.
			if(game.canvas.getKeyStates() == game.canvas.FIRE_PRESSED||
					game.canvas.getKeyStates()==-6) {
				rightNow=System.currentTimeMillis();				
				//at least 500 millisecond has passed since last input
				if(rightNow-lastInput>500) {
					lastInput=rightNow;
					i+=1; //next line
					if(i==_messages.size()) {
						stopDialogueEffect=true;
					}
				}
			}
			// Toggles on every pass, so the caret moves 2 pixels between _y-2 and _y every 250 ms.
			if(caretOffset!=0) {
				caretOffset=0;
			} else {
				caretOffset=1;
			}
			try {
				Thread.sleep(250); //blinking loop delay
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}				
	}
    /**
     * Out-of-range indexes are ignored.
     */
    public static void keepEnemyAlive(int _index) {    	
    	if(_index < BattleScreen.instance.enemyCount) {
        	BattleScreen.instance.enemyUnits[_index].keepAlive=true;
    	}
    }
    /**
     * Unlike adjustValue there is no zero check or floor; the new mp is stored as is and clamp()
     * on the unit bounds it.
     */
    private static void adjustCounter(BattleUnit _target,int _delta) {
    	int newValue=_target.stats.mp+_delta;
    	_target.stats.mp=newValue;
    	_target.clamp();
    }
    /**
     * Even calls move the layer right by moveStep and odd calls move it back, so it alternates
     * between its origin and origin+moveStep; e.g. moveStep 5 gives +5, -5, +5 and so on.
     */
    private void shakeLayer(int _index) {
    	if((_index%2)==0) {
    		game.backgroundSprite.move(moveStep,0);
    	} else {
    		game.backgroundSprite.move(-moveStep, 0);
    	}
    }
    /**
     * Draws back to front without flushing, so callers draw any overlays and flush afterwards.
     */
    private void refresh() {
		game.drawBackground();
		game.drawAllies();
		game.drawEnemies();
    }    
    /**
     * Changes ally points by step, negated when increase is false; e.g. step 30 with increase
     * false gives -30 for each chosen ally. It ends with a full render and flush so the new values
     * show at once.
     */
    public final void adjustActors() {
    	int i=0,delta;
    	if(increase) {
    		delta=step;
    	} else {
    		delta=step*-1;
    	}
    	BattleUnit[] target=game.allyUnits;
    	if(applyToAll) {
    		for(;i<target.length;i++) {
            	adjustValue(target[i],delta);
            	// Runs for every chosen ally, including those at 0 points that adjustValue
            	// skipped.
            	target[i].updateState();
        	}
    	} else {
    		for(;i<target.length;i++) {
            	if(target[i].stats.level==actorId) {            	
            		adjustValue(target[i],delta);
            		target[i].updateState();
            	}
        	}
    	}
    	game.needsRedraw=true;
    	game.render();
    	game.canvas.flushGraphics();
    }
    /**
     * Enemy counterpart of adjustActors that picks by selectedIndex; it does not redraw, so the
     * change shows at the next render.
     */
    public final void adjustSpriteValues() {
    	int i=0,delta;
    	if(increase) {
    		delta=step;
    	} else {
    		delta=step*-1;
    	}
    	BattleUnit[] target=game.enemyUnits;
    	if(applyToAll) {
    		for(;i<target.length;i++) {        		
            	adjustValue(target[i],delta);
        	}
    	} else {
    		for(;i<target.length;i++) {
            	if(i==selectedIndex) {            		
            		adjustValue(target[i],delta);
            	}
        	}
    	}        	
    }
    /**
     * Uses the same selection as adjustActors but changes mp through adjustCounter, then redraws.
     */
    public final void adjustActorCounters() {
    	int i=0,delta;
    	if(increase) {
    		delta=step;
    	} else {
    		delta=step*-1;
    	}
    	BattleUnit[] target=game.allyUnits;
    	if(applyToAll) {
    		for(;i<target.length;i++) {
            	adjustCounter(target[i],delta);        	
        	}
    	} else {
    		for(;i<target.length;i++) {
            	if(target[i].stats.level==actorId) {
            		adjustCounter(target[i],delta);
            	}
        	}
    	}
    	game.needsRedraw=true;
    	game.render();
    	game.canvas.flushGraphics();
    }
    /**
     * Changes enemy mp through adjustCounter without redrawing.
     */
    public final void adjustSpriteCounters() {
    	int i=0,delta;
    	if(increase) {
    		delta=step;
    	} else {
    		delta=step*-1;
    	}
    	BattleUnit[] target=game.enemyUnits;
    	if(applyToAll) {
    		for(;i<target.length;i++) {
            	adjustCounter(target[i],delta);
        	}    		
    	} else {
    		for(;i<target.length;i++) {
            	if(i==selectedIndex) {
            		adjustCounter(target[i],delta);
            	}
        	}
    	}
    }
    /**
     * Adds or removes stateId on the chosen allies through GameState.applyStates, passing 100 as
     * the byte for both lists.
     */
    public final void applyActorEffects() {
    	int i=0;
    	BattleUnit[] target=game.allyUnits;
    	if(applyToAll) {
    		for(i=0;i<target.length;i++) {
	    		// stateId goes in the first list when decreasing and in the second when
	    		// increasing; the other list is null.
	    		GameState.applyStates(target[i],
	    				(!increase)?(new int[]{stateId}):null,new byte[]{100},
	        			increase?(new int[]{stateId}):null,new byte[]{100});    		
	    	}
    	} else
    	{ 
    		for(i=0;i<target.length;i++) {
    			if(target[i].stats.level==actorId) {
	    			GameState.applyStates(target[i],
	    					(!increase)?(new int[]{stateId}):null,new byte[]{100},
	            			increase?(new int[]{stateId}):null,new byte[]{100});
    			}
    		}
    	}
    }
    /**
     * Enemy counterpart of applyActorEffects, choosing the unit by selectedIndex.
     */
    public final void applySpriteEffects() {
    	int i=0;
    	BattleUnit[] target=game.enemyUnits;
    	if(applyToAll) {
	    	for(i=0;i<target.length;i++) {
	    		GameState.applyStates(target[i],
	    				(!increase)?(new int[]{stateId}):null,new byte[]{100},
	        			increase?(new int[]{stateId}):null,new byte[]{100});
	    	}
    	} else
    	{
    		for(i=0;i<target.length;i++) {
    			if(i==selectedIndex) {
	    			GameState.applyStates(target[i],
	    					(!increase)?(new int[]{stateId}):null,new byte[]{100},
	            			increase?(new int[]{stateId}):null,new byte[]{100});
    			}
    		}
    	}
    }
    /**
     * Clears each chosen ally's items, then refills points and mp to getMaxHealth and getMaxMana
     * before calling updateState.
     */
    public final void resetActors() {
    	int i=0;
    	BattleUnit[] target=game.allyUnits;
    	if(applyToAll) {
	    	for(;i<target.length;i++) {	    		
	    		target[i].items.removeAllElements();
	    		target[i].stats.points=target[i].getMaxHealth();
	    		target[i].stats.mp=target[i].getMaxMana();
	    		target[i].updateState();
	    	}
    	} else {
    		for(;i<target.length;i++) {
	    		if(target[i].stats.level==actorId) {
	    			target[i].items.removeAllElements();
		    		target[i].stats.points=target[i].getMaxHealth();
		    		target[i].stats.mp=target[i].getMaxMana();
		    		target[i].updateState();
	    		}	    		
	    	}
    	}
    }
    /**
     * Also makes the sprite visible again and drops its cached pixels in unitEffects, which is
     * indexed in step with enemyUnits.
     */
    public final void resetSprites() {
    	int i=0;
    	BattleUnit[] target=game.enemyUnits;
    	if(applyToAll) {
	    	for(;i<target.length;i++) {	    		
	    		target[i].items.removeAllElements();
	    		target[i].stats.points=target[i].getMaxHealth();
	    		target[i].stats.mp=target[i].getMaxMana();
	    		target[i].sprite.setVisible(true);
	    		target[i].updateState();	    		
	    		game.unitEffects[i]=null;
	    	}
    	} else
    	{
    		for(;i<target.length;i++) {
	    		if(i==selectedIndex) {
	    			target[i].items.removeAllElements();
		    		target[i].stats.points=target[i].getMaxHealth();
		    		target[i].stats.mp=target[i].getMaxMana();
		    		target[i].sprite.setVisible(true);
		    		target[i].updateState();
		    		game.unitEffects[i]=null;
	    		}	    		
	    	}
    	}
    }
    /**
     * Edits the tag list of the Hero found by actorId. Adding skips an entry that is already
     * present; removing deletes only the first equal entry. Nothing happens if no hero matches.
     */
    public final void updateListEntry() {
    	final Hero _target=RPGMIDlet.instance.partyManager.findById(actorId);
    	if(_target!=null) {
    		Vector names=_target.getTags();
    		if(increase) { //add if not yet has
	    		for(int i=0;i<names.size();i++) {
		    		if(((String)names.elementAt(i)).equals(entryName)) {
		    			return; //break out
		    		}
		    	}
		    	_target.getTags().addElement(entryName);
    		} else { //remove if found
    			for(int i=0;i<names.size();i++) {
		    		if(((String)names.elementAt(i)).equals(entryName)) {		    		
		    			names.removeElementAt(i);
		    			return; //break out
		    		}
		    	}
    		}
    	}
    }
    /**
     * Fades a pixel copy of the selected enemy over ten 100 ms frames and swaps in the unit data
     * for spriteType on the tenth, so the whole effect takes about one second.
     */
    public final void transformEnemy() {
    	// The live sprite is hidden, and the copy in unitEffects is drawn over the refreshed scene
    	// on each pass.
    	game.unitEffects[selectedIndex]=game.loadPixels(game.enemyUnits[selectedIndex],game.enemyUnits[selectedIndex].stats.shoeName,0);
		game.enemyUnits[selectedIndex].sprite.setVisible(false);
		int w=game.enemyUnits[selectedIndex].sprite.getWidth();
		int h=game.enemyUnits[selectedIndex].sprite.getHeight();
		int x=game.enemyUnits[selectedIndex].sprite.getX();
		int y=game.enemyUnits[selectedIndex].sprite.getY();
		int i=0; //count loop
		
		boolean isFinish=false;
		while(!isFinish) {	
			refresh();
			//draw unit pixels on top
			game.graphics.drawRGB(game.unitEffects[selectedIndex],0,w,x,y,w,h,true);							
			game.canvas.flushGraphics(); //showup
			//reduce shade
			i++;
			// Each pass fades the copy further with fadeColors after drawing it, so the first
			// frame shows it unfaded.
			game.unitEffects[selectedIndex]=BattleScreen.fadeColors(game.unitEffects[selectedIndex],0x19);
			if(i==10) { //swap in the new unit data
				game.enemyUnits[selectedIndex].stats=BattleScreen.loadUnitData(spriteType, game.enemyUnits[selectedIndex]);
				w=game.enemyUnits[selectedIndex].sprite.getWidth();
				int oldPosY=game.enemyUnits[selectedIndex].posY;
				// h holds a bottom edge computed from the height after loadUnitData, and the unit
				// is then re-placed against it; e.g. oldPosY 100 and a height of 40 give 140, and
				// if the sprite present after updateState is 60 tall, posY becomes 80.
				h=game.enemyUnits[selectedIndex].sprite.getHeight()+oldPosY;
				// The sprite is set to null before updateState, and the lines after read the
				// sprite again, so they see whatever updateState leaves there.
				game.enemyUnits[selectedIndex].sprite=null;
				game.enemyUnits[selectedIndex].updateState();
				// Clears the cached pixels of every unit, not only the transformed one.
				for(int ii=0;ii<game.unitEffects.length;ii++) {	            	
					game.unitEffects[ii]=null;	    	
				}
				int posX=game.enemyUnits[selectedIndex].posX;
				int posY=h-game.enemyUnits[selectedIndex].sprite.getHeight();
				game.enemyUnits[selectedIndex].posY=posY;
				game.enemyUnits[selectedIndex].sprite.setPosition(posX,posY); //re position new height
				// Shifts the bounds into screen coordinates by adding offsetX to entries 0 and 2
				// and offsetY to entries 1 and 3. _s is the unit's own array, so it changes in
				// place.
				int _s[]=game.enemyUnits[selectedIndex].maxValues;
				_s[0]+=ScreenLayout.offsetX;
				_s[1]+=ScreenLayout.offsetY;
				_s[2]+=ScreenLayout.offsetX;
				_s[3]+=ScreenLayout.offsetY;
				game.enemyUnits[selectedIndex].maxValues=_s;
				game.enemyUnits[selectedIndex].sprite.paint(game.graphics);
				game.canvas.flushGraphics();
				isFinish=true;
			}			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
    }
    /**
     * Only acts on a hidden sprite inside enemyCount; points are reset from baseMaxHp first.
     */
    public final void revealSprite() {
    	int z=0,x,y,w,h;
    	long lastTime=0,currentTime=0;
    	Graphics g=game.graphics;
		if(selectedIndex<game.enemyCount) {
			if(!game.enemyUnits[selectedIndex].sprite.isVisible()) {
				g=game.graphics;
				game.enemyUnits[selectedIndex].stats.points=game.enemyUnits[selectedIndex].stats.baseMaxHp;
            	game.enemyUnits[selectedIndex].updateState();
            	game.enemyUnits[selectedIndex].sprite.setVisible(true);
        		w=game.enemyUnits[selectedIndex].sprite.getWidth();
        		h=game.enemyUnits[selectedIndex].sprite.getHeight();
        		x=game.enemyUnits[selectedIndex].sprite.getX();
        		y=game.enemyUnits[selectedIndex].sprite.getY();
        		h=h/2;
        		game.canvas.flushGraphics();
        		// The flushed area grows by 2 pixels per pass from the sprite's top, so the enemy
        		// appears from the top down; e.g. a height of 40 gives 20 passes flushing heights
        		// 0 to 38.
        		for(;z<h;z++) { //increase drawing data
        			lastTime=System.currentTimeMillis();
        			game.enemyUnits[selectedIndex].sprite.paint(g);
        			game.canvas.flushGraphics(x,y,w,z*2);		
        			currentTime=System.currentTimeMillis();
        			long delay=0;
        			// Waits at least 33 ms; when painting and flushing took longer than that, it
        			// sleeps for the same elapsed time again.
        			if((currentTime-lastTime)>33) {
        				delay=(currentTime-lastTime);
        			} else {
        				delay=33;
        			}
        			try {
	        			Thread.sleep(delay);
					} catch (InterruptedException e) {
						System.err.println("anime sperit err!!");
						e.printStackTrace();
					}
        		}
            }
		}        		
    }
    /**
     * Re-enables keys before handing over to the screen's own endBattle.
     */
    public final void endBattle() {
    	game.keysEnabled=true;
    	game.endBattle();
    }
    /**
     * Does nothing while sound is off. A playing track is first stopped and closed, faded out if
     * fadeOutFirst is set; then, unless musicMuted is set, /sound/ plus musicName is loaded as a
     * looping MIDI player. With musicMuted set, the call only stops the current track.
     */
    public final void playMusic() {
    	if(OptionsMenu.soundEnabled) {
    		int virtualVlm=0,appVolume=OptionsMenu.getVolume();    		    		
    		VolumeControl volCtrl=null;
    		if(game.musicPlayer.getState()==Player.STARTED) { //if is playing already -fade out
        		if(fadeOutFirst) {
        			volCtrl=(VolumeControl)game.musicPlayer.getControl("VolumeControl"); 
        			int fadeVolume=OptionsMenu.getVolume();
        			// Runs at most 10 steps of 10 with 300 ms between them, so a fade-out lasts up
        			// to 3 seconds and ends early once the level read back is 0 or less.
        			for(int i=0;i<10;i++) {
        				if(fadeVolume>0) {
	        				fadeVolume-=10; //reduce at normal speed
	        				volCtrl.setLevel(fadeVolume);
		    				// The level is read back because the control may set a different value
		    				// than the one requested.
		    				fadeVolume=volCtrl.getLevel(); //get real result
		    				try {
		    					Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					} else { 
						break;
					} 	
        			}
        		}
	    		try {
	    			game.musicPlayer.stop();
	    			game.musicPlayer.close();
				} catch (MediaException e) {
					e.printStackTrace();
				}
	    		volCtrl=null; //the closed player's control; the new player's is fetched below
    		}
    		
    		if(!musicMuted) {  //switch to next song
    			try (InputStream m=MIDletBridge.getResourceAsStream(this.getClass(),"/sound/"+musicName)) {//load
    				game.musicPlayer=Manager.createPlayer(m,"audio/midi");
    				game.musicPlayer.prefetch();
    				// A loop count of -1 repeats the track without end.
    				game.musicPlayer.setLoopCount(-1);
    				if(volCtrl==null)
    					volCtrl=(VolumeControl)game.musicPlayer.getControl("VolumeControl");
    				//start silent
    				volCtrl.setLevel(0);
    				game.musicPlayer.start();    				 				
    			} catch (Exception e) {
    				System.err.println("load music No."+musicName+"fail");
    				e.printStackTrace();
    			}
    			
    			if(fadeIn) {
	    			// Raises the level by 10 every 300 ms until the level read back reaches
	    			// appVolume or 10 steps have run, so it can end above appVolume; e.g.
	    			// appVolume 35 ends at 40.
	    			for(int i=0;i<10&&virtualVlm<appVolume;i++) {  				  			
	    				virtualVlm+=10;
	    				volCtrl.setLevel(virtualVlm);
	    				virtualVlm=volCtrl.getLevel();
	    				try {
	    					Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    			}	    			
	    		} else {
	    			volCtrl.setLevel(appVolume);
	    		}
    		}   		
    	}  	
    }
    /**
     * Keeps the old layer's position, loads layerImage as the new background sprite at that
     * position, then repaints and flushes.
     */
    public final void replaceLayer() {
    	//keep _x,_y
		final int _x=game.backgroundSprite.getX(),_y=game.backgroundSprite.getY();
		game.backgroundSprite=null;
		game.backgroundSprite=BattleScreen.loadSprite(game.backgroundSprite,"",layerImage,0,0);				
		game.backgroundSprite.setPosition(_x,_y);
		refresh();
		game.canvas.flushGraphics();
    }
    /**
     * Changes a base stat of the first party member whose level equals actorId by step, negated
     * when increase is false. Hit points and mana are clamped to 1..9999 and the other stats to
     * 1..255; e.g. baseStrength 250 with step 10 gives 260, stored as 255.
     */
    public final void changeStats() {
    	Hero target=null;
    	final Vector mainTeam=RPGMIDlet.instance.partyManager.items;
    	for(int i=0;i<mainTeam.size();i++) {
    		Hero member=(Hero)mainTeam.elementAt(i);
    		if(member.level==actorId) {
    			target=member;
    			break;
    		}
    	}
    	int delta;//get delta
    	if(increase) {
    		delta=step;
    	} else {
    		delta=step*-1;
    	}
    	if(target!=null) {
    		// statMode values outside 0..7 change nothing.
    		switch (statMode) {
			case 0:
				target.baseMaxHp = Math.min(Math.max(delta+target.baseMaxHp, 1),9999);
				break;			
			case 1:
				delta=delta+target.baseMaxMp;
				target.baseMaxMp=Math.min(Math.max(delta, 1),9999);
				break;
			case 2:
				delta=delta+target.baseStrength;
				target.baseStrength=Math.min(Math.max(delta, 1),255);
				break;
			case 3:
				delta=delta+target.baseConstitution;
				target.baseConstitution=Math.min(Math.max(delta, 1),255);
				break;
			case 4:
				delta=delta+target.baseAgility;
				target.baseAgility=Math.min(Math.max(delta, 1),255);
				break;
			case 5: {
				delta=delta+target.baseWisdom;
				target.baseWisdom=Math.min(Math.max(delta, 1),255);
			}
				break;
			case 6:
				target.baseHit=Math.min(Math.max(delta+target.baseHit, 1),255);
				break;
			case 7:
				target.baseDodge=Math.min(Math.max(delta+target.baseDodge, 1),255);	
				break;	
			}
    	}
    }
    /**
     * Puts equipId into equipSlot for the ally matching actorId; the loop has no break, so the
     * last matching ally is used.
     */
    public final void equipItem() {
    	Hero target=null;
    	final BattleUnit[] party=game.allyUnits;
    	for(int i=0;i<party.length;i++) {
    		if(party[i].stats.level==actorId) {
    			target=party[i].stats;
    		}
    	}
    	if(target!=null) {
    		final int[] lastEquip=target.equipIds;
    		// An old id of 0 is skipped; any other old id is returned to dataCache with a count of
    		// 1 before the slot is overwritten.
    		if(lastEquip[equipSlot]!=0)
    			game.dataCache.reserve(lastEquip[equipSlot],1); //add old equipment to bag
    		target.setEquipment(equipSlot,equipId);
    	}
    }
    /**
     * Splits text into pieces of charsPerLine characters and shows one per box through
     * showMessageLines; e.g. 20 characters with charsPerLine 8 give n=3 and the pieces 0-8, 8-16
     * and 16-20.
     */
    public final void showText() { 
    	//split the text into lines of charsPerLine characters
    	int n=(text.length()/charsPerLine);
    	if((text.length()%charsPerLine)!=0)
    		n+=1;
    	Vector v=new Vector();
    	for(int i=0;i<n;i++) {
    		final int _p=i*charsPerLine;
    		final String _f;
    		final int _e;
    		// The last piece ends at the text's length, so a short final line does not run past
    		// the end.
    		if(i==(n-1)) {
    			_f=this.text;
    			_e=this.text.length();
    		} else {
    			_f=this.text;
    			_e=_p+charsPerLine;
    		}    			
    			
    		v.addElement(_f.substring(_p, _e));
    	}
    	
    	showMessageLines(v);
    }
    /**
     * Loads the sprite and positions it, then on each pass redraws the scene, paints the current
     * frame, advances it, flushes and sleeps frameDelay, until frames passes have run.
     */
    public final void playAnimation() {
    	boolean stopAnimation=false;
		int f=0;
		Sprite spr=BattleScreen.loadSprite(null,"",spriteImage,spriteX,spriteY);
		if(frameSequence!=null) 
			spr.setFrameSequence(this.frameSequence);
		spr.setPosition(posX, posY);
		
    	Graphics g=game.graphics;
    	// With repeat, one more frame plays and then the scene is repainted over the sprite.
    	int frames=frameCount;
    	if(repeat) {
	   		frames+=1;
    	}
    	refresh();
		while(!stopAnimation) {
			refresh();
			spr.paint(g);
			f++;//count frame
			spr.nextFrame();
			if(f==frames) {
				if(repeat) {
					refresh();
				}
				stopAnimation=true;
			}
			game.canvas.flushGraphics();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}
		}
    }
    
    /**
     * shakeSteps must be at least 1, or i never equals it and the loop never ends.
     */
    public final void shakeBackground() {
    	boolean stopAnimation=false;
		int i=0;
		final int _x=game.backgroundSprite.getX(),_y=game.backgroundSprite.getY();
		final int _w=game.backgroundSprite.getWidth(),_h=game.backgroundSprite.getHeight();
		// Each pass blanks the layer's old rectangle in black before shifting it, so no edge of
		// the previous frame remains where the layer has moved away.
		while(!stopAnimation) {
			//clear old layer
			game.graphics.setColor(0x000000);
			game.graphics.fillRect(_x,_y,_w,_h);
			
			shakeLayer(i);
			i++;
			if(i==shakeSteps) {						
				// Resets the position, since an odd shakeSteps leaves the layer shifted.
				game.backgroundSprite.setPosition(_x,_y);
				stopAnimation=true;
			}
			//draw new layer
			refresh();
			// The menu is drawn after the scene so it stays on top while the background moves.
			game.drawMenu();
			game.canvas.flushGraphics();
			try {
				Thread.sleep(shakeDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    /**
     * Replaces the stats of the first ally whose level equals actorId with the Hero found for
     * replacementId and sets rank to 5; the sprite is set to null before updateState runs.
     */
    public final void replaceActor() {
    	final BattleUnit[] party=game.allyUnits;
    	boolean found=false;
    	int targetIndex=0;
    	for(int i=0;i<party.length;i++) {
    		if(party[i].stats.level==actorId) {  
    			found=true;
    			targetIndex=i;
    			break;
    		}
    	}
    	if(found) {
    		party[targetIndex].stats=null;
    		party[targetIndex].sprite=null;
    		party[targetIndex].stats=RPGMIDlet.instance.partyManager.findById(replacementId);
    		party[targetIndex].rank=5;
    		party[targetIndex].updateState();
    	}
    }
 /**
  * Sets the next action of one unit: the ally matched by actorId when targetMode is 0, or the
  * enemy at selectedIndex when targetMode is 1. Other modes and out-of-range slots return without
  * any change.
  */
 public final void applyAction() {
	 final int _originalActionId;
	 final int _originalTargetIndex;
	 final byte _originalRank;
	 BattleUnit target=null;
	 if(targetMode==0) { //if on ally
		 // There is no break, so when several allies match, the last one is taken.
		 for(int i=0;i<game.allyCount;i++) {
			 if(game.allyUnits[i].stats.level==actorId) {
				 this.targetSlot=i;
			 }
		 }
		 if(targetSlot<game.allyCount) {
			 target=game.allyUnits[targetSlot];
		 } else {
			 return;
		 }
	 } else if(targetMode==1) { //if on enemy
		 targetSlot=selectedIndex;
		 if(targetSlot<game.enemyCount) {
			 target=game.enemyUnits[targetSlot];
		 }
		 else {
			 return;
		 }
	 } 
	 if(target==null) {
		 return;
	 }
	 // Kept so a direct run can restore the unit afterwards; without directRun the new rank,
	 // actionId and limit stay for the normal turn.
	 _originalActionId=target.actionId;
	 _originalTargetIndex=target.targetIndex;
	 _originalRank=target.rank;
	 target.rank=newState;
	 
	 switch (newState) {
		case 0:	{
			target.actionId=target.stats.attackSkillId;
			if(targetMode==0) {
				if(targetIndex==-1) {
					// nextInt()>>>16 is always 0..65535, so the remainder is a valid index; e.g.
					// 700 with enemyCount 3 gives 1. Here an ally attacks a random enemy and an
					// enemy attacks a random ally.
					target.targetIndex=(ScreenLayout.random.nextInt()>>>16)%game.enemyCount;
				} else {
					target.targetIndex=targetIndex;
				}
			} else if(targetMode==1) {
				if(targetIndex==-1) {
					target.targetIndex=(ScreenLayout.random.nextInt()>>>16)%game.allyCount;
				} else {
					target.targetIndex=targetIndex;
				}
			}  
			break;
		}
		case 1: {
			target.actionId=skillId;
			final SkillData data=new SkillData(skillId);
			// When targetIndex is -1, target types 1 and 3 pick a random ally and type 5 picks a
			// random enemy; any other case keeps targetIndex as given, -1 included.
			if(data.targetType==1||data.targetType==3) {			 
				if(targetIndex==-1) {
					 //random on ally
					 target.targetIndex=(ScreenLayout.random.nextInt()>>>16)%game.allyCount;
				} else {
					 target.targetIndex=targetIndex;
				 }
			} else if(data.targetType==5&&targetIndex==-1) {
				//random on enemy
				target.targetIndex=(ScreenLayout.random.nextInt()>>>16)%game.enemyCount;
			} else {
				target.targetIndex=targetIndex;
			}
			break;
		}
	}
	 // Swaps the unit's turnOrder entry into the current turn slot, then drives update and render
	 // every 33 ms until the phase reaches 3 or the mode becomes 3 or 4. Afterwards it swaps the
	 // entries back and restores the saved state.
	 if(directRun) {		     
		   int actorIndex=-1;
		   int[][] _bar=BattleScreen.instance.turnOrder;
		   int battlerCount=_bar.length;
		   int _index=BattleScreen.instance.turnIndex;
		   for(int i=0;i<battlerCount;i++) {
			   // An entry matches when both its kind and its slot equal the target's; if none
			   // matches, nothing runs and the new action stays for the normal turn.
			   if(_bar[i][0]==target.kind) {
				   if(_bar[i][1]==targetSlot) {
					   actorIndex=i; //some actor found
					   break;
				   }
			   }
		   }
		   if(actorIndex!=-1) {
			   //move the actor to the current turn
			   int[] _first=_bar[actorIndex];
			   _bar[actorIndex]=_bar[_index];
			   _bar[_index]=_first;
			   game.phase=0;
			   boolean isRunningDone=false;
		       while(!isRunningDone) { 
		    	   game.update(); 
		    	   game.render();
		    	   game.canvas.flushGraphics();
		    	   if(game.phase==3) {
		    		   game.phase=4;
		    		   isRunningDone=true;
		    	   }
		    	   if(game.mode==3||
		    			   game.mode==4) { //force outta loop
		    		   isRunningDone=true;
		    	   }
		    	   try {
					Thread.sleep(33);
				} catch (InterruptedException e) {
					System.err.println("direct run err!");
					e.printStackTrace();
				}
		       }
		       // The phase is set to 4 after the loop even when the loop ended through mode 3 or
		       // 4.
		       game.phase=4;
		       int[] _tmp=_bar[_index];//swap back
		       _bar[_index]=_bar[actorIndex];
		       _bar[actorIndex]=_tmp;
		       //restore old state
		       target.rank=_originalRank;
			   target.actionId=_originalActionId;
			   target.targetIndex=_originalTargetIndex;
		   }
	 }
 }
 /**
  * Enemy counterpart of changeStats for the enemy at selectedIndex. Hit points are capped at
  * 99999, and modes 8 and 9 also change attack and defense, capped at 9999.
  */
 public final void changeSelectedStats() {
	Hero target=game.enemyUnits[selectedIndex].stats;
    	if(target!=null) {
    		int delta;//get delta
    		if(increase) {
    			delta=step;
    		} else {
    			delta=step*-1;
    		}
    		switch (statMode) {
    		case 0:
				target.baseMaxHp = Math.min(Math.max(delta+target.baseMaxHp, 1),99999);
				break;			
			case 1:
				delta=delta+target.baseMaxMp;
				target.baseMaxMp=Math.min(Math.max(delta, 1),9999);
				break;
			case 2:
				delta=delta+target.baseStrength;
				target.baseStrength=Math.min(Math.max(delta, 1),255);
				break;
			case 3:
				delta=delta+target.baseConstitution;
				target.baseConstitution=Math.min(Math.max(delta, 1),255);
				break;
			case 4:
				delta=delta+target.baseAgility;
				target.baseAgility=Math.min(Math.max(delta, 1),255);
				break;
			case 5: {
				delta=delta+target.baseWisdom;
				target.baseWisdom=Math.min(Math.max(delta, 1),255);
			}
				break;
			case 6:
				target.baseHit=Math.min(Math.max(delta+target.baseHit, 1),255);
				break;
			case 7:
				target.baseDodge=Math.min(Math.max(delta+target.baseDodge, 1),255);	
				break;
			case 8:
				target.baseAttack=Math.min(Math.max(delta+target.baseAttack, 1),9999);	
				break;
			case 9:
				target.baseDefense=Math.min(Math.max(delta+target.baseDefense, 1),9999);
				break;
			}
    	}
 }
 /**
  * Sets battleOver on the screen; unlockInput clears it again.
  */
 public final void lockInput() { 
	 game.battleOver=true;
 }
 public final void unlockInput() {
	 game.battleOver=false;
 }
}
