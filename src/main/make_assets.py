#!/usr/bin/env python3
# Writes the plainest data set, art and music with which a player reaches every part of the game
# from New Game. Output: the folders text/, images/ and sound/ under assets/ beside this script
# (the code opens "/text/28" as the asset "text/28"). Standard library only. Run: python3 make_assets.py
# This script is not part of the build; its output files are.
#
# ---------------------------------------------------------------------------------------------
# MAP 28 (start map, GameData.frameLimit = 28), 12 x 12 tiles of 16 px.  # wall (blocked)  . floor
#
#     x: 0 1 2 3 4 5 6 7 8 9 10 11
#  y= 0  # # # # # # # # # # #  #      E0 opening autorun: blank event at (0,0)
#  y= 1  # # # # # # # # # # #  #
#  y= 2  # # # # # # # # # # #  #
#  y= 3  # # # # # # # T # # #  #      T (7,3)  touch tile: transfer to map 30 at (3,3), facing up
#  y= 4  # # # # # # # . # # #  #      (7,4)    arrival tile when coming back from map 30 (facing down)
#  y= 5  # # # # # # P . # # #  #      P (6,5)  save point (save screen)
#  y= 6  # # # # # # M . D # #  #      M (6,6)  shop: choice Buy / Sell     D (8,6) dragon: battle team 2 (lost -> game over)
#  y= 7  # # # # # # B . E # #  #      B (6,7)  branch on switch 1          E (8,7) slime: battle team 1 (win / escape)
#  y= 8  # # # # # # C . # # #  #      C (6,8)  yes/no choice (Yes sets switch 1)
#  y= 9  # # # # # # A . # # #  #      A (6,9)  plain talk
#  y=10  # . . . . . . S . K .  #      S (7,10) player start (GameData tile 7,10), facing down
#  y=11  # # # # # # # # # # #  #      K (9,10) pushable block
#
# MAP 30 (second map), 8 x 7 tiles:
#     x: 0 1 2 3 4 5 6 7
#  y= 0  # # # # # # # #
#  y= 1  # . . . . . . #
#  y= 2  # . . G . . . #      G (3,2) ending NPC: message, credits, back to the title
#  y= 3  # . . a . . . #      a (3,3) arrival from map 28, facing up (G is right in front)
#  y= 4  # . . . . . . #
#  y= 5  # . . R . . . #      R (3,5) touch tile: transfer back to map 28 at (7,4), facing down
#  y= 6  # # # # # # # #
#  Random encounters (the third flag of /text/set is on): the Slime's team, after 4 steps on map 30
#  (the count starts again on arrival and after each battle). Map 28 has none.
#
# KEY PATHS. "start" = on map 28 at S (7,10) facing down, right after New Game and the opening
# message ("Welcome!") is closed with FIRE. Each direction key is one press; the player walks one
# tile (4 frames of 4 px) or, when the tile ahead is blocked, only turns to face it. FIRE on a
# message closes it (a key pressed while the text is still appearing first skips to its end).
#  New Game    title: any key, then FIRE on "New Game" (menu row 0) -> map 28 + message "Welcome!"; FIRE
#              The opening event gives the hero a sprite, puts hero 1001001 in the party, 100 gold,
#              2 Potions, and sets switch 0 (which ends the opening event).
#  Walking     from start: DOWN -> stays at (7,10) (wall); LEFT -> (6,10); LEFT x5 -> (1,10); LEFT -> stays (wall)
#  Talking     from start: UP, LEFT, FIRE -> message "Hello, traveler!"; FIRE closes
#  Choice      from start: UP, UP, LEFT, FIRE -> "Take the key?"; FIRE -> menu Yes/No (cursor on Yes)
#              FIRE -> switch 1 on, "You got the key."; FIRE.   (DOWN, FIRE -> "Maybe later."; FIRE)
#  Branch      from start: UP x3, LEFT, FIRE -> "No key yet." (switch 1 off); FIRE
#              after "Yes" in the choice (at (7,8): UP, LEFT, FIRE) -> "The key! Go on."; FIRE
#  Pushing     from start: RIGHT -> (8,10); RIGHT -> turns to the block at (9,10); FIRE grabs it;
#              RIGHT -> player (9,10), block (10,10); RIGHT again -> nothing moves (wall behind the
#              block); FIRE lets go.
#  Transfer    from start: UP x7 -> steps on (7,3) -> map 30 at (3,3) facing up;
#              then DOWN, DOWN -> steps on (3,5) -> map 28 at (7,4) facing down.
#  Save        from start: UP x5, LEFT, FIRE -> save screen (progress bar, then the OK bar); a key
#              returns to the map.
#  Continue    after saving: right soft key (-7) opens the system menu; UP (wraps to row 6 "quit"), FIRE ->
#              confirm: LEFT (yes), FIRE -> title menu; DOWN, FIRE ("Continue") -> map 28 at (7,5) facing left.
#  Shop buy    from start: UP x4, LEFT, FIRE -> menu Buy/Sell; FIRE (Buy) -> shop list [Potion 10 G];
#              RIGHT (quantity 1), FIRE -> prompt; LEFT (yes), FIRE -> gold 100 -> 90, Potions 2 -> 3;
#              right soft key (-7) leaves the shop.
#  Shop sell   same, but at the menu DOWN, FIRE (Sell) -> list of own items [Potion x2];
#              RIGHT, FIRE, LEFT, FIRE -> gold +10, Potions -1; -7 leaves.
#  Battle      from start: UP x3, RIGHT, FIRE -> battle with one Slime (12 HP; each of its turns hits
#              the hero for 7..9). Command bar: Attack, Skill, Item, Escape, Auto (LEFT/RIGHT, FIRE;
#              cursor starts on Attack).
#    attack    FIRE, FIRE -> the Slime dies (a plain attack deals 29..31, 58..62 on a critical).
#    skill     RIGHT, FIRE, FIRE (skill "Fire", 3 MP), FIRE (target) -> MP 10 -> 7, Slime takes 5 and gets
#              the state Poison (-1 HP each of its turns); the next round FIRE, FIRE kills it.
#    item      RIGHT x2, FIRE, FIRE (Potion), FIRE (target: the hero) -> heals up to 30 HP, Potion -1;
#              the next round FIRE, FIRE kills the Slime.
#    escape    RIGHT x3, FIRE -> always escapes (party agility 10 against 1).
#    victory   key presses page through the result lines (victory, EXP 10, gold 5, the hero's level-up
#              to level 2 with its stat lines); after the last line the map shows "Battle over."; FIRE.
#              The level-up needs 10 EXP, so the first win levels the hero up (max level 2).
#    After an escape the map also shows "Battle over."; FIRE.
#  Defeat      from start: UP x4, RIGHT, FIRE -> battle with a Dragon; FIRE, FIRE (any command) -> the
#              Dragon kills the hero in one hit -> defeat -> game over screen -> any key -> title.
#  Ending      Transfer path (UP x7) to map 30, then FIRE (facing G) -> "The end. Thanks!"; FIRE ->
#              credits scroll (any key skips) -> the game ends and the title returns.
#  Encounter   Transfer path (UP x7) to map 30 at (3,3), then LEFT, LEFT, RIGHT, RIGHT -> the 4th step
#              starts a battle with the Slime (commands as above); after a win or an escape the map
#              returns with its music, the player at (3,3).
#  Title/options: title menu rows New Game, Continue, Options, (web link), Exit; Options = DOWN x2, FIRE.
#
# FORMAT DECISIONS (read from the reader code where the docs are unsure):
#  - Every list in the stage object stream is built before the record that takes it (k/Level.loadObjects).
#  - Events use no self switches (page byte conditionIndex = -1), so no GameData block limit matters.
#  - Skill ints #3, #5, #6 and #9..#17 are 0 (icon, effect whatever the mapping); target type is
#    int #4 ("power"), MP cost int #7 ("mana"), value int #8 ("duration").
#  - Item: the skipped byte, type, startY, climate (usage) are all 0; target type is "difficulty" = 1.
#  - Hero strings #2..#10 except #3 (face) all name the same battle sheet, so any mapping of the
#    hurt / item-effect / victory images works; battle frames are 24 x 32 (battleLayout[0..1]).
#  - Monster int #1 (level) is 0, so if idleChance is ever read from it the monster never idles/flees.
# ---------------------------------------------------------------------------------------------

import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "assets")


def write(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ----------------------------------------------------------------- DataOutputStream-style writers
class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack(">b", v)
        return self

    def bool(self, v):
        self.b += b"\x01" if v else b"\x00"
        return self

    def short(self, v):
        self.b += struct.pack(">h", v)
        return self

    def int(self, v):
        self.b += struct.pack(">i", v)
        return self

    def utf(self, s):  # java.io.DataOutputStream.writeUTF (modified UTF-8)
        enc = bytearray()
        for ch in s:
            c = ord(ch)
            if 0 < c < 0x80:
                enc.append(c)
            elif c < 0x800:
                enc += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
            else:
                enc += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
        self.b += struct.pack(">H", len(enc)) + enc
        return self

    def raw(self, data):
        self.b += data
        return self


# ----------------------------------------------------------------- ids
HERO = 1001001          # PartyManager.recruitById(1)
POTION = 1101001        # "11" prefix: item (ItemData)
SLIME = 1301001         # monster records share the /text/<id> namespace
DRAGON = 1301002
SK_HERO_ATK, SK_MON_ATK, SK_FIRE = 1, 2, 3
ST_POISON = 1
TEAM_SLIME, TEAM_DRAGON = 1, 2
SW_OPENING, SW_KEY = 0, 1


# ----------------------------------------------------------------- stage object stream
def text(s):
    """105 1: TextBlock, one black colour range, no delay, boxed, bottom, layout 0."""
    o = Out().byte(105).byte(1)
    o.byte(1).int(0x000000).int(0).int(len(s))
    o.utf(s).int(0).bool(True).int(2).int(0)
    return bytes(o.b)


def cmd(kind, *fields):
    """105 <kind> then operands given as ('i', v) / ('b', v) / ('z', v) / ('u', s)."""
    o = Out().byte(105).byte(kind)
    for t, v in fields:
        {"i": o.int, "b": o.byte, "z": o.bool, "u": o.utf}[t](v)
    return bytes(o.b)


def transfer(stage, x, y, facing, music, fade):
    """105 0: TransferAction. facing 0 up, 1 down, 2 left, 3 right."""
    return bytes(Out().byte(105).byte(0).int(stage).byte(x).byte(y).byte(facing).bool(music).bool(fade).b)


APPEND = bytes([106])  # append the last built action to the page


def tag_int(tag, v):
    return bytes(Out().byte(tag).int(v).b)


def page(ptype, image=None, flag=-1, pushable=False, fixed=False):
    """102 0 + Trigger page: no route; conditions switch `flag` (or none)."""
    o = Out().byte(102).byte(0)
    o.bool(image is not None).byte(ptype).short(flag).short(-1).short(-1).short(0).byte(-1)
    if image is not None:
        o.byte(4).byte(4).byte(0).bool(False).bool(False)   # speed, frequency, still, no loop, no noclip
        o.utf(image).byte(0)                                 # sheet, start frame (facing down)
        o.bool(True).bool(False).bool(False).bool(fixed)     # walk anim, no idle anim, solid, direction fix
        o.byte(0).bool(pushable)                             # same draw layer, pushable ("dead")
    return bytes(o.b)


def event(slot, x, y, *parts):
    """100 slot x y, parts (pages with their actions, each page closed by 104), then 101."""
    body = bytes(Out().byte(100).int(slot).byte(x).byte(y).b)
    for p in parts:
        body += p
    return body + bytes([101])


END_PAGE = bytes([104])


def choice(index, labels, cancel=-1):
    """19: OptionMenu at the bottom over option lists a/b/c[index]."""
    o = Out().byte(19).int(index).int(2)
    for i in range(3):
        o.utf(labels[i] if i < len(labels) else "").int(0)
    o.int(0).int(cancel)
    return bytes(o.b)


def shop(mode):
    """3: TradeAction -> TradeScreen. mode 1 the player buys from the list, 2 the player sells."""
    o = Out().byte(3).utf("shop.png").utf("Shop").utf("").utf("").utf("").utf("").int(mode).int(1)
    return bytes(o.b)


def stage(name, w, h, walls, bg, objects, bgm, encounters=(), steps=0):
    """encounters: (team, weight, switch or -1) each; a battle comes after `steps` + 1 steps."""
    o = Out().utf(name).int(3).utf("tiles.png").utf("tiles.png").utf("tiles.png")
    o.byte(0).byte(0).byte(0)          # no animated tiles
    o.byte(2)                          # actors drawn between the mid and front layers
    o.int(w).int(h).int(0)             # size, ignored int
    o.int(len(encounters))             # random encounter teams
    for team_id, weight, switch in encounters:
        o.int(team_id).int(weight).int(switch)
    if encounters:
        o.int(steps).int(0)            # steps, no random part
    o.utf(bgm)
    for y in range(h):
        for x in range(w):
            o.byte(1 if (x, y) in walls else 0)
    for y in range(h):
        for x in range(w):
            o.short(2 if (x, y) in walls else bg)
    for _ in range(2 * w * h):         # middle and front layers empty
        o.short(0)
    return bytes(o.b) + objects


def map28():
    w, h = 12, 12
    floor = {(x, 10) for x in range(1, 11)} | {(7, y) for y in range(3, 10)}
    floor |= {(6, 9), (6, 8), (6, 7), (6, 6), (6, 5), (8, 7), (8, 6)}
    walls = {(x, y) for x in range(w) for y in range(h)} - floor
    ev = b""
    # E0 opening: autorun until switch 0 is on
    ev += event(0, 0, 0,
                page(3),
                cmd(14, ("i", -1), ("u", "hero_walk.png"), ("i", 0)), APPEND,      # player sprite
                cmd(34, ("z", True), ("i", HERO)), APPEND,                         # hero joins the party
                cmd(16, ("z", True), ("i", 0), ("i", 100)), APPEND,                # +100 gold
                cmd(15, ("i", POTION), ("z", True), ("i", 0), ("i", 2)), APPEND,   # +2 potions
                cmd(6, ("i", SW_OPENING), ("z", True)), APPEND,
                text("Welcome!"), APPEND,
                END_PAGE,
                page(0, flag=SW_OPENING), END_PAGE)
    # A: plain talk
    ev += event(1, 6, 9, page(2, "npc_talk.png"), text("Hello, traveler!"), APPEND, END_PAGE)
    # C: yes/no choice
    ev += event(2, 6, 8, page(2, "npc_choice.png"),
                tag_int(110, 0), tag_int(111, 0),
                cmd(6, ("i", SW_KEY), ("z", True)), tag_int(116, 0),
                text("You got the key."), tag_int(116, 0),
                text("Maybe later."), tag_int(117, 0),
                text("Take the key?"), APPEND,
                choice(0, ["Yes", "No"]), APPEND,
                END_PAGE)
    # B: branch on switch 1
    ev += event(3, 6, 7, page(2, "npc_branch.png"),
                tag_int(113, 0), tag_int(114, 0),
                text("The key! Go on."), tag_int(119, 0),
                text("No key yet."), tag_int(120, 0),
                bytes(Out().byte(37).int(0).byte(7).int(SW_KEY).b), APPEND,
                END_PAGE)
    # M: shop, Buy / Sell
    ev += event(4, 6, 6, page(2, "merchant.png"),
                bytes([108]), tag_int(122, POTION),
                tag_int(110, 0), tag_int(111, 0),
                shop(1), tag_int(116, 0),
                shop(2), tag_int(117, 0),
                choice(0, ["Buy", "Sell"]), APPEND,
                END_PAGE)
    # P: save point
    ev += event(5, 6, 5, page(2, "save.png", fixed=True), cmd(10), APPEND, END_PAGE)
    # E: slime battle; list A runs after a win or an escape
    ev += event(6, 8, 7, page(2, "enemy.png"),
                tag_int(113, 1), text("Battle over."), tag_int(119, 1),
                bytes(Out().byte(2).int(TEAM_SLIME).bool(True).int(1).bool(True).bool(False).bool(False).b),
                APPEND, END_PAGE)
    # D: dragon battle without a defeat list -> game over
    ev += event(7, 8, 6, page(2, "dragon.png"),
                bytes(Out().byte(2).int(TEAM_DRAGON).bool(False).b), APPEND, END_PAGE)
    # K: pushable block
    ev += event(8, 9, 10, page(0, "block.png", pushable=True, fixed=True), END_PAGE)
    # T: touch tile -> map 30
    ev += event(9, 7, 3, page(1), transfer(30, 3, 3, 0, False, True), APPEND, END_PAGE)
    return stage("start", w, h, walls, 1, ev, "map.mid")


def map30():
    w, h = 8, 7
    walls = {(x, y) for x in range(w) for y in range(h) if x in (0, w - 1) or y in (0, h - 1)}
    ev = b""
    ev += event(0, 3, 2, page(2, "npc_end.png"),
                text("The end. Thanks!"), APPEND,
                cmd(35, ("i", 0), ("z", True)), APPEND,    # credits only
                cmd(32), APPEND,                           # end the game loop -> title
                END_PAGE)
    ev += event(1, 3, 5, page(1), transfer(28, 7, 4, 1, False, True), APPEND, END_PAGE)
    return stage("end", w, h, walls, 3, ev, "map.mid", [(TEAM_SLIME, 1, -1)], 3)


# ----------------------------------------------------------------- battle-side records
def hero():
    o = Out().utf("hero_walk.png").utf("hero_bt.png").utf("hero_face.png")
    for _ in range(7):                 # description..helmetName and the dropped 10th string
        o.utf("hero_bt.png")
    o.utf("Hero")                      # display name
    o.int(2).int(1)                    # max level, level
    o.int(30).int(4).int(0).int(1)     # attack, defence, spell resist %, critical %
    o.int(0).int(SK_HERO_ATK)          # exp, plain-attack skill
    o.byte(0)                          # no equipment
    o.byte(1).utf(str(SK_FIRE))        # skills
    o.byte(0)                          # no level table rows
    for v in (24, 32, 122, 55, 146, 87):   # battle frame w, h and anchors
        o.int(v)
    return bytes(o.b)


def levels():
    o = Out()
    # exp to next, max HP, max MP, str, con, agi, wis, hit, dodge, spell attack
    for rec in ((10, 50, 10, 30, 4, 10, 10, 200, 5, 10), (99, 60, 12, 32, 5, 11, 11, 200, 6, 12)):
        for v in rec:
            o.int(v)
    return bytes(o.b)


def skill(name, desc, target, value, states=(), cost=0):
    o = Out().utf(name).utf(desc)
    o.int(0).int(target).int(0).int(0).int(cost).int(value)
    for _ in range(10):                # 6 skipped, radius, 2 skipped, range
        o.int(0)
    o.byte(len(states))
    for sid, chance in states:
        o.int(sid).byte(chance)
    o.byte(0)
    return bytes(o.b)


def state_poison():
    o = Out().utf("Poison").bool(True).byte(1).short(-1)
    o.bool(False).bool(False).bool(False)
    o.byte(0).byte(3).byte(50).byte(0).byte(0).bool(False)   # no restriction, 3 rounds, 50 % lapse, icon 0
    for _ in range(13):
        o.short(100)
    o.byte(0).byte(0)
    return bytes(o.b)


def potion():
    o = Out().int(POTION).byte(0).utf("Potion").utf("Heals 30 HP.").byte(0).int(0)
    o.short(30).short(0)               # HP +30, MP +0
    for _ in range(5):
        o.short(0)
    o.short(0).short(0).short(0).short(0)   # startX, startY, 2 skipped
    o.short(99).short(0).short(10)     # max 99, floor 0, price 10
    o.bool(True).byte(1).byte(0).bool(False)   # sellable, one living ally, usage 0, not hidden
    o.byte(0).byte(0).byte(0)
    return bytes(o.b)


def monster(image, name, stats, exp, gold, anchors):
    o = Out().utf(image).utf(name)
    for v in stats:                    # 15 ints: level .. dodge
        o.int(v)
    o.int(exp).int(gold)
    for v in anchors:
        o.int(v)
    o.int(SK_MON_ATK).int(100).int(-1).int(0).int(-1).int(0)
    for _ in range(5):                 # no drops
        o.int(0).int(0).int(0)
    o.byte(0)
    return bytes(o.b)


def team(mid, x, y):
    return bytes(Out().byte(1).int(mid).int(x).int(y).utf("battle_bg.png").utf("battle.mid").b)


def text_files():
    f = {}
    f["text/set"] = bytes(Out().int(240).int(320).byte(0).bool(True).bool(False).bool(True)
                          .bool(False).utf("").utf("").b)
    f["text/28"] = map28()
    f["text/30"] = map30()
    f["text/Hero/%d" % HERO] = hero()
    f["text/Lv/%d" % HERO] = levels()
    f["text/Skill/%d" % SK_HERO_ATK] = skill("Attack", "Plain attack.", 5, 1)
    f["text/Skill/%d" % SK_MON_ATK] = skill("Bite", "Plain attack.", 1, 1)
    f["text/Skill/%d" % SK_FIRE] = skill("Fire", "5 damage, poisons.", 5, 5, [(ST_POISON, 100)], 3)
    f["text/State/%d" % ST_POISON] = state_poison()
    f["text/%d" % POTION] = potion()
    #                level maxHP HP maxMP spell str con agi wis atk def res crit hit dodge
    f["text/%d" % SLIME] = monster("slime.png", "Slime",
                                   (0, 12, 12, 0, 0, 1, 0, 1, 0, 19, 0, 0, 0, 200, 0), 10, 5, (40, 70, 72, 102))
    f["text/%d" % DRAGON] = monster("boss.png", "Dragon",
                                    (0, 999, 999, 0, 0, 100, 100, 999, 0, 500, 100, 100, 0, 200, 0), 0, 0,
                                    (30, 60, 78, 108))
    f["text/Party/%d" % TEAM_SLIME] = team(SLIME, 40, 70)
    f["text/Party/%d" % TEAM_DRAGON] = team(DRAGON, 30, 60)
    for t in (TEAM_SLIME, TEAM_DRAGON):    # no battle events
        f["text/Party/%de" % t] = bytes(Out().bool(False).int(0).int(0).b)
    # effect 0 (every skill and item): 4 frames, image fx.png whole, no second image, script /text/0
    f["text/EffectCollection/0"] = bytes(Out().short(4).short(0).short(0).short(0).short(0).short(0)
                                         .short(0).short(0).int(0).bool(False).utf("fx.png").utf("").b)
    f["text/0"] = bytes(Out().short(4).short(0).short(0).short(0).short(0).short(0).b)
    return f


# ----------------------------------------------------------------- PNG placeholders
def png(w, h, pixel):
    """RGBA PNG; pixel(x, y) -> 0xAARRGGBB."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            p = pixel(x, y)
            raw += bytes(((p >> 16) & 255, (p >> 8) & 255, p & 255, (p >> 24) & 255))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def solid(w, h, rgb):
    return png(w, h, lambda x, y: 0xFF000000 | rgb)


def strip(fw, fh, colors, shape="rect", rows=1):
    """len(colors) frames per row, side by side, each a filled rect or circle on transparent."""
    n = len(colors)

    def px(x, y):
        c = colors[x // fw]
        if shape == "rect":
            return 0xFF000000 | c
        dx, dy = x % fw - (fw - 1) / 2, y % fh - (fh - 1) / 2
        r = min(fw, fh) / 2 - 0.5
        return 0xFF000000 | c if dx * dx + dy * dy <= r * r else 0

    return png(fw * n, fh * rows, px)


def sheet(rgb):
    """3 x 4 walk sheet of 16 x 16 frames, a filled circle in each."""
    return strip(16, 16, [rgb] * 3, "circle", rows=4)


def hues(n, light=False, base=0):
    out = []
    for i in range(n):
        h = (base + i / n) % 1.0
        k = int(h * 6)
        f = h * 6 - k
        v, s = (1.0, 0.35) if light else (0.95, 0.85)
        p, q, t = v * (1 - s), v * (1 - s * f), v * (1 - s * (1 - f))
        r, g, b = [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][k % 6]
        out.append((int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255))
    return out


# 3 x 5 letters, just those of the title menu and battle command words ("X" inked, "." not)
FONT = {
    " ": ("...", "...", "...", "...", "..."),
    "A": (".X.", "X.X", "XXX", "X.X", "X.X"),
    "B": ("XX.", "X.X", "XX.", "X.X", "XX."),
    "C": (".XX", "X..", "X..", "X..", ".XX"),
    "E": ("XXX", "X..", "XX.", "X..", "XXX"),
    "G": (".XX", "X..", "X.X", "X.X", ".XX"),
    "I": ("XXX", ".X.", ".X.", ".X.", "XXX"),
    "K": ("X.X", "X.X", "XX.", "X.X", "X.X"),
    "L": ("X..", "X..", "X..", "X..", "XXX"),
    "M": ("XXX", "XXX", "X.X", "X.X", "X.X"),
    "N": ("XX.", "X.X", "X.X", "X.X", "X.X"),
    "O": (".X.", "X.X", "X.X", "X.X", ".X."),
    "P": ("XX.", "X.X", "XX.", "X..", "X.."),
    "S": (".XX", "X..", ".X.", "..X", "XX."),
    "T": ("XXX", ".X.", ".X.", ".X.", ".X."),
    "U": ("X.X", "X.X", "X.X", "X.X", "XXX"),
    "W": ("X.X", "X.X", "X.X", "XXX", "XXX"),
    "X": ("X.X", "X.X", ".X.", "X.X", "X.X"),
}
TITLE_MENU = ("NEW GAME", "CONTINUE", "OPTIONS", "WEBSITE", "EXIT")   # TitleCanvas menuIndex 0..4
BATTLE_COMMANDS = ("ATTACK", "SKILL", "ITEM", "ESCAPE", "AUTO")       # BattleScreen commandIndex 0..4


def words(w, h, fill, ink, spots):
    """w x h in `fill`, each (word, x, y) of spots written from (x, y) in FONT letters of `ink`, 1 px apart."""
    dots = set()
    for word, x0, y0 in spots:
        for i, ch in enumerate(word):
            for y, row in enumerate(FONT[ch]):
                dots |= {(x0 + 4 * i + x, y0 + y) for x, c in enumerate(row) if c == "X"}
    return png(w, h, lambda x, y: 0xFF000000 | (ink if (x, y) in dots else fill))


def image_files():
    f = {}
    s = "images/system/"
    NAVY, CREAM, PICK = 0x101830, 0xF4EED8, 0xFFD040
    # title
    f[s + "title_background.png"] = solid(176, 200, 0x203060)
    # rows 8 px apart; the chosen row's frame is drawn 1 px left of the panel, so its word at x 4 meets x 3 here
    f[s + "title_select.png"] = words(40, 40, 0x405070, CREAM, [(t, 3, 8 * i + 2) for i, t in enumerate(TITLE_MENU)])
    f[s + "title_text.png"] = words(200, 8, PICK, NAVY, [(t, 40 * i + 4, 2) for i, t in enumerate(TITLE_MENU)])
    f[s + "title_cursor.png"] = solid(8, 8, 0xFF3060)
    f[s + "title_pushanykey.png"] = solid(80, 10, 0xFFE040)
    f[s + "title_gold.png"] = strip(4, 4, [0xFFD700, 0xF0C000, 0xE0B000, 0xFFE870, 0xC89000])
    f[s + "e7play.png"] = strip(16, 16, hues(19))
    f[s + "title_saveupdata.png"] = solid(176, 200, NAVY)
    f[s + "title_systemcursor.png"] = solid(16, 12, 0x30C0E0)
    f[s + "arrow.png"] = strip(11, 7, [0xF0F0F0, 0xF0A040])
    f[s + "info_savebar.png"] = solid(116, 24, 0x505860)
    f[s + "info_savebar_ok.png"] = solid(116, 24, 0x30A050)
    f[s + "info_bar_orange.png"] = strip(1, 5, [0xE07000, 0xFF9020, 0xE07000])
    # map screen and message box
    f[s + "manempty.png"] = png(48, 64, lambda x, y: 0)
    f[s + "speak_frame.png"] = strip(14, 58, [0xE0D0A0, CREAM, 0xE0D0A0])
    f[s + "speak_wait.png"] = solid(8, 6, 0xC03030)
    f["images/speak_wait.png"] = solid(8, 6, 0xC03030)
    f["images/tiles.png"] = strip(16, 16, [0x58A858, 0x705840, 0xD8C890])   # 1 grass, 2 wall, 3 sand
    for name, rgb in (("hero_walk", 0x3050E0), ("npc_talk", 0xF08020), ("npc_choice", 0xA040C0),
                      ("npc_branch", 0x20A0A0), ("merchant", 0xE0C020), ("save", 0x40E0F0),
                      ("enemy", 0x40C040), ("dragon", 0xA01010), ("npc_end", 0xF070B0)):
        f["images/%s.png" % name] = sheet(rgb)
    f["images/block.png"] = strip(16, 16, [0x8B5A2B] * 3, rows=4)
    f[s + "over.png"] = solid(120, 40, 0xC02020)
    f[s + "gold.png"] = strip(16, 16, [0xFFD700, 0xF0C000, 0xE0B000, 0xFFE870, 0xC89000], "circle")
    f["images/snow.png"] = strip(16, 16, [0xFFFFFF, 0xE0F0FF, 0xC0E0FF], "circle")
    f["images/rain.png"] = strip(16, 16, [0x6080FF, 0x5070F0, 0x4060E0])
    f["images/effect09001.png"] = strip(16, 16, hues(10), "circle")
    for i in range(2, 10):
        f["images/effect0900%d.png" % i] = strip(16, 16, hues(5, base=i / 9.0), "circle")
    for name, w, h, rgb in (("cloud", 176, 40, 0xE8F0FF), ("frame", 176, 200, 0x405080), ("logo", 120, 40, 0xF0C040),
                            ("openimage", 176, 200, 0x304020), ("opentext", 176, 40, 0xE0E0A0),
                            ("openframe", 176, 200, 0x202020)):
        f[s + name + ".png"] = solid(w, h, rgb)
    # system menu
    f[s + "info_cmd_systembg.png"] = solid(176, 200, CREAM)
    f[s + "info_cursor.png"] = solid(6, 16, 0xE03030)
    f[s + "info_moneybar.png"] = solid(56, 12, 0x404858)
    f[s + "info_updown.png"] = strip(15, 12, [0x3060C0, 0xC06030])
    f[s + "info_leftright.png"] = solid(20, 8, 0x3090C0)
    # shop
    f["images/shop.png"] = solid(32, 32, 0xE0C020)
    f[s + "trade_number_money.png"] = strip(6, 8, hues(10, True))
    f[s + "trade_number_addability.png"] = strip(6, 8, hues(10, True, 0.3))
    f[s + "trade_number_delability.png"] = strip(6, 8, hues(10, True, 0.6))
    f[s + "trade_cursor.png"] = solid(176, 18, 0x803030)
    f[s + "trade_yesnocursor.png"] = solid(8, 8, 0xF0F0F0)
    f[s + "trade_icon.png"] = strip(12, 12, hues(6), "circle")
    f[s + "trade_money_frame.png"] = solid(56, 16, 0x404858)
    f[s + "trade_atk.png"] = solid(16, 8, 0xE04040)
    f[s + "trade_def.png"] = solid(16, 8, 0x4060E0)
    f[s + "trade_add.png"] = solid(8, 8, 0x40C040)
    f[s + "trade_del.png"] = solid(8, 8, 0xC04040)
    f[s + "trade__usingequipment.png"] = solid(16, 8, 0xE0E040)
    f[s + "trade_buybackground.png"] = solid(176, 200, 0x183020)
    f[s + "trade_explainbg.png"] = solid(168, 19, 0x303838)
    # battle
    f["images/battle_bg.png"] = solid(176, 200, 0x302040)
    f["images/slime.png"] = strip(32, 32, [0x40C040], "circle")
    f["images/boss.png"] = strip(48, 48, [0xA01010], "circle")
    f["images/hero_bt.png"] = strip(24, 32, [0x3050E0, 0x4060F0, 0x3050E0, 0x2040D0], "circle")
    f["images/hero_face.png"] = strip(54, 18, [0x3050E0, 0x30C0E0, 0xF09030, 0x808080])   # normal, cast, weak, down
    f["images/fx.png"] = strip(16, 16, [0xFFF060], "circle")
    # command i: a 23 x 12 frame at hotspots[2] + 31 i, 15 + 31 i across the bar and 4 down; words centred in it
    at = [(t, (23 - (4 * len(t) - 1)) // 2) for t in BATTLE_COMMANDS]
    f[s + "battle_menu.png"] = words(176, 18, 0x283848, CREAM, [(t, 15 + 31 * i + x, 7) for i, (t, x) in enumerate(at)])
    f[s + "battle_menu_select.png"] = words(115, 12, PICK, NAVY, [(t, 23 * i + x, 3) for i, (t, x) in enumerate(at)])
    f[s + "battle_cursor.png"] = strip(15, 14, [0xFFFF40, 0x40FFFF])
    f[s + "bar_red.png"] = strip(1, 3, [0xC02020, 0xF04040, 0xC02020])
    f[s + "bar_blue.png"] = strip(1, 3, [0x2030C0, 0x4060F0, 0x2030C0])
    f[s + "number_s_red.png"] = strip(7, 7, hues(10, True, 0.95))
    f[s + "number_s_white.png"] = strip(7, 7, hues(10, True))
    f[s + "number_m_green.png"] = strip(7, 10, hues(10, True, 0.33))
    f[s + "number_m_white.png"] = strip(7, 10, hues(10, True, 0.1))
    f[s + "number_l_white.png"] = strip(9, 13, hues(10, True, 0.5))
    f[s + "battle_miss.png"] = solid(20, 8, 0xA0A0A0)
    f[s + "battle_immune.png"] = solid(20, 8, 0x80A0FF)
    f[s + "battle_bar.png"] = solid(58, 16, 0x404858)
    f[s + "battle_state_bg.png"] = solid(176, 39, 0x202838)
    f[s + "battle_msg_bg.png"] = solid(176, 18, 0x202838)
    f[s + "battle_mp_bg.png"] = solid(50, 22, 0x283848)
    f[s + "battle_state_icon.png"] = strip(15, 20, [0x80E040, 0xE08040], "circle")
    f[s + "item_icon.png"] = strip(13, 13, [0xF04060, 0x40F060], "circle")
    f[s + "skill_icon.png"] = strip(13, 13, [0xF0A020, 0x20A0F0], "circle")
    return f


# ----------------------------------------------------------------- MIDI
def midi(notes, program=0, step=96):
    def vlq(n):
        out = [n & 0x7F]
        n >>= 7
        while n:
            out.insert(0, 0x80 | (n & 0x7F))
            n >>= 7
        return bytes(out)

    trk = vlq(0) + b"\xff\x51\x03" + (500000).to_bytes(3, "big") + vlq(0) + bytes([0xC0, program])
    for n in notes:
        trk += vlq(0) + bytes([0x90, n, 96]) + vlq(step) + bytes([0x80, n, 0])
    trk += vlq(0) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk


def sound_files():
    return {
        "sound/system/logo.mid": midi([72, 76, 79, 84]),
        "sound/system/title.mid": midi([60, 64, 67, 72, 67, 64]),
        "sound/map.mid": midi([60, 62, 64, 65, 67, 65, 64, 62]),
        "sound/battle.mid": midi([57, 60, 57, 63, 57, 60], 30),
        "sound/system/battle_victory.mid": midi([67, 72, 76, 79]),
        "sound/system/battle_lvup.mid": midi([72, 74, 76, 77, 79]),
        "sound/system/over.mid": midi([64, 60, 57, 52], 19),
    }


def main():
    files = {}
    files.update(text_files())
    files.update(image_files())
    files.update(sound_files())
    for path, data in sorted(files.items()):
        write(path, data)
    print("%d files, %d bytes" % (len(files), sum(len(d) for d in files.values())))


if __name__ == "__main__":
    main()
