package com.calnelio.reference.model;

/**
 * Fixed list of selectable cities, each with a title, a short key and a phone number. defaultCity
 * is a separate object with the same values as the first entry, so comparing it by reference with
 * CITIES[0] gives false while their keys match.
 */
public class Cities {
    public static City defaultCity = new City("Санкт-Петербург", "spb", "+7(000)000-00-01");

    public static City[] CITIES = new City[] {
		new City("Санкт-Петербург", "spb", "+7(000)000-00-01"),
		new City("Воронеж", "vor", "+7(000)000-00-02"),
		new City("Череповец", "che", "+7(000)000-00-03"),
		new City("Петрозаводск", "pet", "+7(000)000-00-04"),
		new City("Белгород", "bel", "+7(000)000-00-05"),
		new City("Липецк", "lip", "+7(000)000-00-06"),
		new City("Ярославль", "yar", "+7(000)000-00-07"),
		new City("Таганрог", "tag", "+7(000)000-00-08"),
		new City("Великий Новгород", "nov", "+7(000)000-00-09"),
		new City("Гатчина", "gatchina", "+7(000)000-00-10"),
		new City("Другой регион", "oth", "+7(000)000-00-11")
	};
}
