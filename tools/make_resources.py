#!/usr/bin/env python3
"""Battle screen resource generator: regenerates the placeholder images and sounds
and writes the binary battle data into src/main/resources/. Run from anywhere."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

IMAGES = [
    ('system/battle_menu_icon.png', 180, 17), ('system/battle_cursor.png', 30, 14),
    ('system/number_s_red.png', 70, 7), ('system/number_s_white.png', 70, 7), ('system/number_s_blue.png', 70, 7),
    ('system/number_m_green.png', 70, 10), ('system/number_m_white.png', 70, 10), ('system/number_l_white.png', 90, 13),
    ('system/battle_miss.png', 21, 9), ('system/battle_immune.png', 27, 9),
    ('system/battle_hbar.png', 26, 7), ('system/battle_hbar_hp.png', 3, 2), ('system/battle_hbar_mp.png', 3, 2),
    ('system/battle_vbar.png', 7, 50), ('system/battle_vbar_hp.png', 5, 3), ('system/battle_vbar_mp.png', 5, 3),
    ('system/state_icon.png', 60, 20), ('system/item_icon.png', 52, 13), ('system/skill_icon.png', 52, 13),
    ('system/info_updown.png', 15, 24),
] + [('battle/%d.png' % i, 64, 128) for i in (1, 2, 3, 4, 11, 12, 13, 14, 15)] \
  + [('face/%d.png' % i, 64, 66) for i in (101, 102, 103, 104)] \
  + [('effect/effect010%02d.png' % i, 16 * n, 16) for i, n in [(i, 5) for i in range(1, 10)] + [(10, 4), (11, 10)]]
BACKGROUNDS = [('bg/field.png', (20, 48, 24)), ('bg/cave.png', (36, 28, 48)), ('bg/hall.png', (52, 30, 22))]
SOUNDS = ['battle01.mid', 'battle02.mid', 'battle03.mid', 'event_bell.mid', 'event_theme.mid',
          'system/battle_victory.mid', 'system/battle_lvup.mid']

STATES = [(1, 1, 0, 0, 2), (2, 0, 1, -8, 3), (3, 0, 2, 10, 3), (4, 1, 3, 0, 1)]

SKILLS = [
    (1, '攻擊', '普通攻擊', '發動攻擊！', 5, 1, 0, 100, 0, 0xFFFFFFFF, False, 0, [], []),
    (2, '火焰', '火屬性魔法', '火焰燃起！', 5, 2, 5, 30, 1, 0xFFFF6020, True, 1, [], []),
    (3, '冰雪', '冰凍全體敵人', '冰雪降下！', 6, 3, 8, 20, 1, 0xFF60A0FF, True, 1, [], []),
    (4, '治療', '回復並解毒', '傷口癒合了。', 1, 8, 4, 40, 2, 0xFF60FF60, True, 2, [(2, 100)], []),
    (5, '群體治療', '回復全體同伴', '全員回復了。', 2, 9, 10, 25, 2, 0xFF60FF60, True, 2, [], []),
    (6, '復活', '復活一名同伴', '同伴復活了！', 3, 10, 12, 50, 3, 0xFFFFFF80, True, 3, [], []),
    (7, '群體復活', '復活全體同伴', '全員復活了！', 4, 12, 20, 30, 3, 0xFFFFFF80, True, 3, [], []),
    (8, '催眠', '使敵人入睡', '睡意襲來……', 5, 4, 3, 0, 1, 0xFF8080FF, True, 1, [], [(1, 80)]),
    (9, '毒刃', '帶毒的斬擊', '毒刃斬下！', 5, 5, 2, 60, 0, 0xFFA040FF, True, 0, [], [(2, 100)]),
    (10, '再生', '持續回復自身', '身體開始再生。', 7, 11, 6, 10, 2, 0xFF60FF60, True, 2, [], [(3, 100)]),
    (11, '啃咬', '普通攻擊', '咬了過來！', 1, 6, 0, 100, 0, 0xFFFFFFFF, False, 0, [], []),
    (12, '咆哮', '震懾全體', '發出咆哮！', 2, 7, 0, 60, 0, 0xFFFF4040, True, 0, [], []),
    (13, '舔傷', '回復自身', '舔了舔傷口。', 8, 8, 0, 30, 2, 0xFF60FF60, True, 2, [], []),
    (14, '救援', '回復一名同伴', '為同伴療傷。', 5, 9, 0, 30, 2, 0xFF60FF60, True, 2, [], []),
    (15, '搖籃曲', '使人入睡', '唱起搖籃曲……', 1, 4, 0, 0, 1, 0xFF8080FF, True, 1, [], [(1, 60)]),
    (16, '石化凝視', '使人石化', '冰冷的凝視！', 1, 5, 0, 0, 1, 0xFF808080, True, 1, [], [(4, 50)]),
]

HEROES = [
    (101, 0, 1, '劍士', 1, 0, 120, 20, 30, 12, 8, 8, 14, 5, 95, 5, 10, 0, 0, [(1, 0), (9, 0), (-1, 0)], [(0, 0, 0)] * 2, []),
    (102, 0, 2, '法師', 1, 0, 80, 60, 14, 8, 30, 20, 12, 5, 90, 6, 5, 0, 0, [(1, 0), (2, 0), (3, 0)], [(0, 0, 0)] * 2, []),
    (103, 0, 3, '祭司', 1, 0, 90, 60, 16, 10, 22, 26, 10, 8, 90, 6, 5, 0, 0, [(1, 0), (4, 0), (6, 0)], [(0, 0, 0)] * 2, []),
    (104, 0, 4, '遊俠', 3, 0, 110, 30, 26, 12, 10, 10, 18, 8, 95, 10, 15, 0, 0, [(1, 0), (8, 0), (-1, 0)], [(0, 0, 0)] * 2, []),
    (201, 0, 11, '軟泥怪', 1, 4, 40, 0, 18, 6, 5, 5, 8, 1, 85, 5, 5, 10, 5, [(11, 5), (13, 2), (-1, 0)], [(1101, 60, 0), (1201, 20, 1)], [1]),
    (202, 0, 12, '蝙蝠', 2, 5, 35, 0, 20, 4, 5, 5, 20, 3, 90, 15, 10, 8, 10, [(11, 4), (15, 2), (-1, 0)], [(1102, 50, 0), (0, 0, 0)], []),
    (203, 0, 13, '哥布林', 3, 8, 70, 0, 26, 10, 5, 5, 12, 3, 90, 5, 10, 20, 0, [(11, 5), (12, 2), (14, 2)], [(1103, 40, 0), (1202, 30, 0)], []),
    (204, 1, 14, '哥布林斥候', 3, 6, 50, 0, 22, 8, 5, 5, 16, 3, 90, 10, 5, 15, 0, [(11, 1), (-1, 0), (-1, 0)], [(1104, 50, 0), (0, 0, 0)], [2]),
    (205, 0, 15, '石巨像', 8, 40, 400, 0, 70, 30, 5, 20, 9, 1, 95, 2, 5, 100, 0, [(11, 5), (12, 3), (16, 2)], [(1201, 100, 0), (0, 0, 0)], [1, 4]),
]

PARTY = [
    (101, True, 20, 'face/101.png', 1, (20, 3, 4, 2, 2, 1, 1, 1, 1), [(3, 10)]),
    (102, True, 20, 'face/102.png', 2, (12, 6, 1, 1, 1, 3, 1, 1, 4), [(2, 8), (3, 5)]),
    (103, True, 20, 'face/103.png', 8, (14, 6, 1, 2, 1, 4, 1, 1, 2), [(2, 5), (3, 7)]),
    (104, False, 20, 'face/104.png', 1, (16, 3, 3, 2, 3, 1, 1, 2, 1), []),
]
BAG = (50, [(1101, 3), (1102, 2), (1103, 1), (1104, 2), (1105, 1), (1106, 1), (1201, 1)])

ITEMS = [
    ('item', 1101, '藥水', 0, '回復50HP', '喝下藥水。', 1, 50, 0, 0, []),
    ('item', 1102, '魔力水', 0, '回復20MP', '喝下魔力水。', 1, 0, 20, 1, []),
    ('item', 1103, '鳳凰羽毛', 0, '復活一名同伴', '羽毛閃耀光芒！', 3, 30, 0, 2, []),
    ('item', 1104, '炸彈', 1, '炸傷一名敵人', '丟出炸彈！', 5, -40, 0, 3, [103]),
    ('item', 1105, '藥草束', 0, '回復全體40HP', '分發藥草。', 2, 40, 0, 0, []),
    ('item', 1106, '舊鑰匙', 3, '生鏽的鑰匙', '無法在此使用。', 0, 0, 0, 3, []),
    ('item', 1201, '青銅劍', 2, '普通的劍', '無法在此使用。', 0, 0, 0, 0, []),
    ('item', 1202, '木盾', 2, '輕便的盾', '無法在此使用。', 0, 0, 0, 0, []),
]

TEAMS = [
    (1, 'bg/field.png', 'battle01.mid', [(201, 20, 40), (202, 60, 80), (201, 20, 120)]),
    (2, 'bg/cave.png', 'battle02.mid', [(203, 30, 50), (202, 70, 100), (204, 20, 130)]),
    (3, 'bg/hall.png', 'battle03.mid', [(205, 30, 70)]),
]

def C(type, heroId=0, newHeroId=0, enemyIndex=0, statIndex=0, statusId=0, amount=0,
      positive=False, allTargets=False, id=0, text='', trait=''):
    return (type, heroId, newHeroId, enemyIndex, statIndex, statusId, amount, positive, allTargets, id, text, trait)

EVENTS = {2: [
    (0, 0, 0, [C(1, text='洞窟深處傳來鐘聲……'), C(2, text='event_bell.mid'), C(3, text='event_theme.mid'),
               C(20, id=3, positive=True), C(21, id=1, amount=7)]),
    (0, 1, 0, [C(4, heroId=101, statIndex=0, amount=30, positive=True), C(4, heroId=101, statIndex=1, amount=5, positive=True),
               C(5, heroId=102, statusId=3, positive=True),
               C(6, id=1101, amount=1, positive=True), C(7, amount=25, positive=True),
               C(8, heroId=103, amount=10, positive=True), C(9, heroId=101), C(10, id=1202, amount=1, positive=True),
               C(11, heroId=102, id=5, positive=True), C(12, heroId=101, trait='brave', positive=True),
               C(13, enemyIndex=0, statIndex=1, amount=5), C(15, enemyIndex=2),
               C(16, enemyIndex=1, statusId=2, positive=True), C(22, amount=10)]),
    (1, 0, 50, [C(17, allTargets=True), C(18, enemyIndex=0), C(19, heroId=103, newHeroId=104)]),
    (0, 3, 0, [C(23), C(24)]),
    (0, 6, 0, [C(0)]),
]}
ENCOUNTER = ([(1, 6, -1), (2, 3, -1), (3, 1, 5)], True)


class W:
    def __init__(self): self.b = bytearray()
    def p(self, fmt, *v): self.b += struct.pack('>' + fmt, *v); return self
    def i(self, *v): return self.p('%di' % len(v), *v)
    def u(self, s): e = s.encode('utf-8'); return self.p('H', len(e)).p('%ds' % len(e), e)


def save(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f: f.write(bytes(data))


def png(w, h, rgb):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x8f\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    for n, (path, w, h) in enumerate(IMAGES):
        save('images/' + path, png(w, h, ((n * 97 + 200) % 256, (n * 53 + 90) % 256, (n * 181 + 40) % 256)))
    for path, rgb in BACKGROUNDS:
        save('images/' + path, png(176, 200, rgb))
    for path in SOUNDS:
        save('sound/' + path, midi())
    for sid, kind, frame, hp, dur in STATES:
        save('state/%d' % sid, W().p('bbhb', kind, frame, hp, dur).b)
    for sid, name, label, use, tt, anim, mp, power, icon, tint, en, kind, rem, add in SKILLS:
        w = W().u(name).u(label).u(use).p('bbhhbI?b', tt, anim, mp, power, icon, tint, en, kind)
        for lst in (rem, add):
            w.p('b', len(lst))
            for st, rate in lst: w.p('ib', st, rate)
        save('skill/%d' % sid, w.b)
    for hid, typ, spr, name, lv, exp, hp, mp, *stats, skills, drops, imm in HEROES:
        w = W().i(typ, spr).u(name).i(lv, exp, hp, hp, mp, mp, *stats)
        for s in skills + drops: w.i(*s)
        save('text/%d' % hid, w.p('b', len(imm)).i(*imm).b)
    w = W().p('b', len(PARTY))
    for hid, act, maxlv, face, anim, growth, learns in PARTY:
        w.p('i?i', hid, act, maxlv).u(face).i(anim, *growth).p('b', len(learns))
        for l in learns: w.i(*l)
    save('party', w.b)
    w = W().i(BAG[0]).p('b', len(BAG[1]))
    for it in BAG[1]: w.i(*it)
    save('bag', w.b)
    for d, iid, name, kind, label, use, tt, hp, mp, icon, excl in ITEMS:
        save('%s/%d' % (d, iid), W().u(name).p('b', kind).u(label).u(use).p('biibb', tt, hp, mp, icon, len(excl)).i(*excl).b)
    for n, bg, bgm, enemies in TEAMS:
        w = W().u(bg).u(bgm).p('b', len(enemies))
        for e in enemies: w.p('ihh', *e)
        save('team/%d' % n, w.b)
    for n, groups in EVENTS.items():
        w = W().p('b', len(groups))
        for trig, a, b, cmds in groups:
            w.p('biib', trig, a, b, len(cmds))
            for c in cmds: w.p('b6i??i', *c[:10]).u(c[10]).u(c[11])
        save('event/%d' % n, w.b)
    w = W().p('b', len(ENCOUNTER[0]))
    for e in ENCOUNTER[0]: w.i(*e)
    save('encounter', w.p('?', ENCOUNTER[1]).b)


if __name__ == '__main__':
    main()
