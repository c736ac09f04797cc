package com.dalvodex.kimchi.tools.gov
