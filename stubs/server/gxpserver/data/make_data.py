# Stand-in for the GXP Xplorer server (tests and the start command): writes the binary data files
# that the stand-in server serves (tiles .mbtiles, GeoPackage .gpkg, thumbnails, overviews,
# user image, HLS segment, PDF). Run from this folder: python3 make_data.py
import math, os, sqlite3, struct, zlib

def png(width, height, pixel):
    """A real RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    rows = b''.join(b'\x00' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def tile_png(colour):
    r, g, b = colour
    return png(256, 256, lambda x, y: (r, g, b, 255) if x < 3 or y < 3 or x > 252 or y > 252 or abs(x - y) < 2
               else (r, g, b, 90))

def tile_xy(lon, lat, z):
    n = 2 ** z
    x = int((lon + 180.0) / 360.0 * n)
    y = int((1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n)
    return x, y

BOUNDS = (-77.06, 38.88, -77.02, 38.91)   # min lon, min lat, max lon, max lat
ZOOM = 14
COLOURS = [(220, 60, 60), (60, 160, 60), (60, 90, 220), (200, 160, 40), (150, 60, 180), (40, 170, 170)]

def tiles():
    x0, y0 = tile_xy(BOUNDS[0], BOUNDS[3], ZOOM)
    x1, y1 = tile_xy(BOUNDS[2], BOUNDS[1], ZOOM)
    i = 0
    for x in range(x0, x1 + 1):
        for y in range(y0, y1 + 1):
            yield x, y, tile_png(COLOURS[i % len(COLOURS)])
            i += 1

def make_mbtiles(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE metadata (name TEXT, value TEXT)')
    db.execute('CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)')
    db.execute('CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)')
    meta = {'name': 'Harbor district', 'type': 'overlay', 'version': '1.1', 'description': 'Harbor district grid',
            'format': 'png', 'bounds': ','.join(str(v) for v in BOUNDS), 'minzoom': str(ZOOM), 'maxzoom': str(ZOOM),
            'center': '%f,%f,%d' % ((BOUNDS[0] + BOUNDS[2]) / 2, (BOUNDS[1] + BOUNDS[3]) / 2, ZOOM)}
    db.executemany('INSERT INTO metadata VALUES (?, ?)', meta.items())
    for x, y, data in tiles():   # MBTiles rows count from the south (TMS)
        db.execute('INSERT INTO tiles VALUES (?, ?, ?, ?)', (ZOOM, x, 2 ** ZOOM - 1 - y, data))
    db.commit()
    db.close()

def gpkg_point(lon, lat, srs_id=4326):
    # GeoPackage binary header: magic, version 0, flags (little endian, no envelope), srs id; then WKB
    return b'GP' + bytes([0, 1]) + struct.pack('<i', srs_id) + struct.pack('<BIdd', 1, 1, lon, lat)

def make_gpkg(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('PRAGMA application_id = 1196444487')   # 'GPKG'
    db.execute('PRAGMA user_version = 10200')
    db.execute('''CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY,
        organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)''')
    wgs84 = ('GEOGCS["WGS 84",DATUM["WGS_1984",SPHEROID["WGS 84",6378137,298.257223563,AUTHORITY["EPSG","7030"]],'
             'AUTHORITY["EPSG","6326"]],PRIMEM["Greenwich",0,AUTHORITY["EPSG","8901"]],UNIT["degree",0.0174532925199433,'
             'AUTHORITY["EPSG","9122"]],AUTHORITY["EPSG","4326"]]')
    merc = ('PROJCS["WGS 84 / Pseudo-Mercator",GEOGCS["WGS 84",DATUM["WGS_1984",SPHEROID["WGS 84",6378137,298.257223563,'
            'AUTHORITY["EPSG","7030"]],AUTHORITY["EPSG","6326"]],PRIMEM["Greenwich",0,AUTHORITY["EPSG","8901"]],'
            'UNIT["degree",0.0174532925199433,AUTHORITY["EPSG","9122"]],AUTHORITY["EPSG","4326"]],'
            'PROJECTION["Mercator_1SP"],PARAMETER["central_meridian",0],PARAMETER["scale_factor",1],'
            'PARAMETER["false_easting",0],PARAMETER["false_northing",0],UNIT["metre",1,AUTHORITY["EPSG","9001"]],'
            'AXIS["X",EAST],AXIS["Y",NORTH],EXTENSION["PROJ4","+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 '
            '+x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext +no_defs"],AUTHORITY["EPSG","3857"]]')
    db.executemany('INSERT INTO gpkg_spatial_ref_sys VALUES (?, ?, ?, ?, ?, ?)', [
        ('Undefined cartesian SRS', -1, 'NONE', -1, 'undefined', 'undefined cartesian coordinate reference system'),
        ('Undefined geographic SRS', 0, 'NONE', 0, 'undefined', 'undefined geographic coordinate reference system'),
        ('WGS 84 geodetic', 4326, 'EPSG', 4326, wgs84, 'longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid'),
        ('WGS 84 / Pseudo-Mercator', 3857, 'EPSG', 3857, merc, 'Spherical Mercator')])
    db.execute('''CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL,
        identifier TEXT UNIQUE, description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT
        (strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER,
        CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))''')
    db.execute('''CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL,
        geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL,
        CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name),
        CONSTRAINT uk_gc_table_name UNIQUE (table_name),
        CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name),
        CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))''')
    db.execute('''CREATE TABLE gpkg_tile_matrix_set (table_name TEXT NOT NULL PRIMARY KEY, srs_id INTEGER NOT NULL,
        min_x DOUBLE NOT NULL, min_y DOUBLE NOT NULL, max_x DOUBLE NOT NULL, max_y DOUBLE NOT NULL,
        CONSTRAINT fk_gtms_table_name FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name),
        CONSTRAINT fk_gtms_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))''')
    db.execute('''CREATE TABLE gpkg_tile_matrix (table_name TEXT NOT NULL, zoom_level INTEGER NOT NULL,
        matrix_width INTEGER NOT NULL, matrix_height INTEGER NOT NULL, tile_width INTEGER NOT NULL,
        tile_height INTEGER NOT NULL, pixel_x_size DOUBLE NOT NULL, pixel_y_size DOUBLE NOT NULL,
        CONSTRAINT pk_ttm PRIMARY KEY (table_name, zoom_level),
        CONSTRAINT fk_tmm_table_name FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name))''')
    # feature table
    db.execute('''CREATE TABLE points_of_interest (fid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, geom POINT,
        name TEXT, kind TEXT)''')
    pois = [(-77.0502, 38.8895, 'Staging area', 'staging'), (-77.0365, 38.8977, 'Command post', 'command'),
            (-77.0285, 38.9012, 'Water point', 'water'), (-77.0441, 38.9055, 'Helipad', 'air')]
    for lon, lat, name, kind in pois:
        db.execute('INSERT INTO points_of_interest (geom, name, kind) VALUES (?, ?, ?)', (gpkg_point(lon, lat), name, kind))
    lons = [p[0] for p in pois]
    lats = [p[1] for p in pois]
    db.execute("INSERT INTO gpkg_contents (table_name, data_type, identifier, description, min_x, min_y, max_x, max_y, srs_id)"
               " VALUES ('points_of_interest', 'features', 'Points of interest', 'Field points', ?, ?, ?, ?, 4326)",
               (min(lons), min(lats), max(lons), max(lats)))
    db.execute("INSERT INTO gpkg_geometry_columns VALUES ('points_of_interest', 'geom', 'POINT', 4326, 0, 0)")
    # tile table, whole-world web mercator tile matrix set so rows count from the north like XYZ
    db.execute('''CREATE TABLE district_tiles (id INTEGER PRIMARY KEY AUTOINCREMENT, zoom_level INTEGER NOT NULL,
        tile_column INTEGER NOT NULL, tile_row INTEGER NOT NULL, tile_data BLOB NOT NULL,
        UNIQUE (zoom_level, tile_column, tile_row))''')
    half = 20037508.342789244
    def merc_xy(lon, lat):
        return lon * half / 180.0, math.log(math.tan((90 + lat) * math.pi / 360.0)) * half / math.pi
    mx0, my0 = merc_xy(BOUNDS[0], BOUNDS[1])
    mx1, my1 = merc_xy(BOUNDS[2], BOUNDS[3])
    db.execute("INSERT INTO gpkg_contents (table_name, data_type, identifier, description, min_x, min_y, max_x, max_y, srs_id)"
               " VALUES ('district_tiles', 'tiles', 'District tiles', 'Grid tiles', ?, ?, ?, ?, 3857)", (mx0, my0, mx1, my1))
    db.execute("INSERT INTO gpkg_tile_matrix_set VALUES ('district_tiles', 3857, ?, ?, ?, ?)", (-half, -half, half, half))
    n = 2 ** ZOOM
    db.execute("INSERT INTO gpkg_tile_matrix VALUES ('district_tiles', ?, ?, ?, 256, 256, ?, ?)",
               (ZOOM, n, n, 2 * half / n / 256, 2 * half / n / 256))
    for x, y, data in tiles():
        db.execute('INSERT INTO district_tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)',
                   (ZOOM, x, y, data))
    db.commit()
    db.close()

def picture(w, h, colour):
    r, g, b = colour
    return png(w, h, lambda x, y: (r * x // w, g * y // h, b, 255))

def ts_segment():
    # MPEG transport stream: PAT and PMT (one H.264 stream, PID 0x100), then null packets
    def crc32_mpeg(data):
        crc = 0xffffffff
        for byte in data:
            crc ^= byte << 24
            for _ in range(8):
                crc = ((crc << 1) ^ 0x04c11db7) if crc & 0x80000000 else crc << 1
                crc &= 0xffffffff
        return crc
    def section_packet(pid, section):
        section += struct.pack('>I', crc32_mpeg(section))
        payload = b'\x00' + section
        return bytes([0x47, 0x40 | (pid >> 8), pid & 0xff, 0x10]) + payload + b'\xff' * (184 - len(payload))
    pat = bytes([0x00, 0xb0, 0x0d, 0x00, 0x01, 0xc1, 0x00, 0x00, 0x00, 0x01, 0xf0, 0x00])
    pmt = bytes([0x02, 0xb0, 0x12, 0x00, 0x01, 0xc1, 0x00, 0x00, 0xe1, 0x00, 0xf0, 0x00, 0x1b, 0xe1, 0x00, 0xf0, 0x00])
    null = bytes([0x47, 0x1f, 0xff, 0x10]) + b'\xff' * 184
    return section_packet(0, pat) + section_packet(0x1000, pmt) + null * 4

def pdf():
    text = b'BT /F1 18 Tf 72 720 Td (Evacuation plan - sector 4) Tj ET'
    objs = [b'<< /Type /Catalog /Pages 2 0 R >>', b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
            b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>',
            b'<< /Length %d >>\nstream\n' % len(text) + text + b'\nendstream',
            b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>']
    out = b'%PDF-1.4\n'
    offsets = []
    for i, body in enumerate(objs):
        offsets.append(len(out))
        out += b'%d 0 obj\n' % (i + 1) + body + b'\nendobj\n'
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1)
    out += b''.join(b'%010d 00000 n \n' % o for o in offsets)
    out += b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)
    return out

def write(name, data):
    with open(name, 'wb') as f:
        f.write(data)

if __name__ == '__main__':
    make_mbtiles('harbor_district.mbtiles')
    make_gpkg('district_layers.gpkg')
    write('bridge_inspection.png', picture(320, 240, (200, 120, 60)))
    write('bridge_inspection_thumb.png', picture(64, 48, (200, 120, 60)))
    write('flood_survey_thumb.png', picture(64, 48, (40, 110, 210)))
    write('flood_survey_preview.png', picture(320, 180, (40, 110, 210)))
    write('flood_survey.ts', ts_segment())
    write('evacuation_plan.pdf', pdf())
    write('evacuation_plan_thumb.png', picture(48, 64, (230, 230, 230)))
    write('support_grid_thumb.png', picture(64, 64, (120, 120, 120)))
    write('user_default.png', picture(96, 96, (90, 140, 90)))
